/*
 * Holds one timed lyric line: its text, start, span, place in the lyric and optional timed words.
 * Setting words measures each word with one shared Paint at text size 1 and refreshes the end
 * time, so the stored widths are per unit of text size. Word times are relative to the sentence
 * start.
 */
package com.fenteria.lyric;

import android.graphics.Paint;

import com.obtazo.library.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class Sentence implements Serializable
{
    private static final long serialVersionUID = 4615119349549151953L;
    /**
     * Starts empty, but isEmpty stays false until setContent is called.
     */
    private String            mContent         = "";
    private int               mIndex;
    private List<Word>        mWords;
    private long              mTimeEnd;
    private long              mTimespan;
    private long              mTimestamp;
    private float             width            = 0f;

    public String getContent()
    {
        return mContent;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public long getTimespan()
    {
        return mTimespan;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public long getTimeEnd()
    {
        return mTimeEnd;
    }

    public List<Word> getWords()
    {
        return mWords;
    }

    public void setContent(String mContent)
    {
        this.mContent = mContent;
        isEmpty = StringUtil.isEmpty(mContent);
    }

    public void setIndex(int index)
    {
        this.mIndex = index;
    }

    public void setTimespan(long timespan)
    {
        this.mTimespan = timespan;
    }

    public void setTimestamp(long timestamp)
    {
        this.mTimestamp = timestamp;
        setTimeEnd();
    }

    public void setWords(List<Word> words)
    {
        mWords = words;
        width = 0f;
        if (mWords != null && !mWords.isEmpty())
        {
            for (Word word : mWords)
            {
                String content = word.getContent();
                // Measured at text size 1, the size set in the static block below.
                float w = (paint.measureText(content));
                word.setWidth(w);
                width += w;
            }
        }
        setTimeEnd();
    }

    /**
     * 当设置Words时，需要计算每个Word的宽度;
     */
    private static final Paint paint = new Paint();
    static
    {
        paint.setTextSize(1);
    }

    /**
     * End is the start plus the last word's end, e.g. 62340 + 500 = 62840; both setTimestamp and
     * setWords call this, so their order does not matter, and without words the previous value
     * (initially 0) stays.
     */
    private void setTimeEnd()
    {
        if (mWords != null && !mWords.isEmpty())
        {
            mTimeEnd = this.mTimestamp + mWords.get(mWords.size() - 1).getTimeEnd();
        }
    }

    @Override
    public String toString()
    {
        return mIndex + ":" + mContent;
    }

    /**
     * Orders sentences by ascending start time.
     */
    static class SentenceComp implements Comparator<Sentence>
    {
        @Override
        public int compare(Sentence a1, Sentence a2)
        {
            if (a1.mTimestamp == a2.mTimestamp)
            {
                return 0;
            }
            else if (a1.mTimestamp < a2.mTimestamp)
            {
                return -1;
            }
            else
            {
                return 1;
            }
        }
    }

    public float getWordsWidth()
    {
        return width;
    }

    /**
     * Mirrors StringUtil.isEmpty of the text last passed to setContent.
     */
    private boolean isEmpty;

    public boolean isEmpty()
    {
        return isEmpty;
    }
}
