/*
 * Contract for a lyric view: callers set the current sentence and position, feed the player
 * position through setCurrentTime, ask whether a sentence has ended, and adjust size, scale,
 * colours and drawing modes; getView exposes the underlying View.
 */
package com.fenteria.lyric;

import android.view.View;
import android.view.ViewGroup;

public interface iLyricView
{

    public void setSentence(Sentence nextSentence);

    public boolean isSentenceEnd();

    boolean isSentenceEnd(Sentence sentence);

    public void setScale(float scale);

    public void setDrawWholeSentence(boolean drawWholeSentence);

    public void setDrawSimpleSentence(boolean drawSimpleSentence);

    public void setLyricSize(int size);

    public float getScale();

    public void setPosition(int currentIndex);

    public View getView();

    public int getPosition();

    public LyricDrawController getDrawController();

    public void setCurrentTime(long playerPos);

    public void setDrawOnTop(boolean drawOnTop);

    public void setLyricColor(int lyricEnd, int strokeEnd, int lyricStart, int strokeStart);

    public void setLayoutParams(ViewGroup.LayoutParams layoutParams);
}
