/*
 * Holds one timed piece of a sentence: its text, its place in the sentence's word list, its timing
 * relative to the sentence start, and its measured width.
 */
package com.fenteria.lyric;

import java.io.Serializable;

/**
 * 每个字
 */
public final class Word implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String content;
    private int    index;
    private long   timeEnd;
    private long   timespan;
    private long   timestamp;
    private float  width;

    public String getContent()
    {
        return content;
    }

    public int getIndex()
    {
        return index;
    }

    public long getTimespan()
    {
        return timespan;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public long getTimeEnd()
    {
        return timeEnd;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * timeEnd is refreshed by both setters, so they can be called in either order.
     */
    public void setTimespan(long timespan)
    {
        this.timespan = timespan;
        timeEnd = timestamp + timespan;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
        timeEnd = timestamp + timespan;
    }

    public float getWidth()
    {
        return width;
    }

    /**
     * Width at text size 1, as measured by Sentence.setWords.
     */
    public void setWidth(float w)
    {
        width = w;
    }
}
