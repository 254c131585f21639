/*
 * Shows one lyric sentence at a time and, before a line after a long gap, a countdown of up to
 * four icons. rend swaps the lyric in, and initLyric prepares it once the view has a width.
 * setCurrentTime, fed with the player position, moves on to the next unfinished sentence and turns
 * drawing on only while a countdown is due. Visibility and draw-flag changes are posted so they
 * run on the view's UI thread.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.List;

public class SingleLineLyricView extends LyricSurfaceView implements LyricRender
{
    public SingleLineLyricView(Context context)
    {
        super(context);
        init();
    }

    public SingleLineLyricView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SingleLineLyricView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Drawing starts off; setCurrentTime turns it on only during a countdown.
        setWillNotDraw(true);
        setGravity(Gravity.CENTER);
    }

    private boolean isInitted;

    private final Paint paint = new Paint();

    private Lyric lyric;

    private boolean isWillNotDraw;
    @Override
    public void rend(Lyric lyric)
    {
        // A new lyric makes the view visible and forces re-initialisation; clearing a shown lyric
        // drops the sentence and hides the view.
        if (lyric != null)
        {
            if (this.lyric != lyric)
            {
                this.lyric = lyric;
                isInitted = false;
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setVisibility(View.VISIBLE);
                    }
                });
                initLyric();
            }
        }
        else if (this.lyric != null)
        {
            setSentence(null);
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setVisibility(View.GONE);
                }
            });
        }
        this.lyric = lyric;
    }

    private void initLyric()
    {
        if (lyric != null && !isInitted)
        {
            // Layout has not happened yet; onSizeChanged resets isInitted and calls this again.
            if (getWidth() <= 0)
            {
                return;
            }
            isInitted = true;
            LyricController.checkLyric(lyric, paint, this);
            List<Sentence> sentences = lyric.getSentences();
            if (sentences != null && sentences.size() > 0)
            {
                // Starts at the first sentence at time 0.
                setSentence(sentences.get(0));
                setPosition(0);
                setCurrentTime(0);
            }
        }
    }

    @Override
    public void setCurrentTime(final long currentTime)
    {
        Lyric lyric = this.lyric;
        if (lyric != null)
        {
            super.setCurrentTime(currentTime);
            int position = getPosition();
            // 当前为最后一句
            if (isSentenceEnd() && lyric != null)
            {
                while (lyric != null && ++position < lyric.getSentences().size())
                {
                    Sentence nextSentence = lyric.getSentences().get(position);
                    if (!isSentenceEnd(nextSentence))
                    {
                        setSentence(nextSentence);
                        setPosition(position);
                        return;
                    }
                }
            }
            // Countdown only for the first sentence, for a gap of at least 6000 ms, or while one
            // is running, and preperSecond is assigned only then; e.g. a 6500 ms gap gives 6 (no
            // icons, drawing off) and a later 4900 gives 4 and four icons.
            if (position < lyric.getSentences().size())
            {
                long nextTimestamp = lyric.getSentences().get(position).getTimestamp();
                if ((position == 0 || nextTimestamp - currentTime >= 6000 || preperSecond > 0) && (preperSecond = ((int) (nextTimestamp - currentTime)) / 1000) <= 4)
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            isWillNotDraw = false;
                            setWillNotDraw(false);
                            invalidate();
                        }
                    });
                    return;
                }
            }
        }
        // Otherwise turn drawing off, posting only once until a countdown turns it back on.
        if (!isWillNotDraw)
        {
            isWillNotDraw = true;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setWillNotDraw(true);
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Text size is two thirds of the height, e.g. 60 px gives 40; initLyric is retried now
        // that a width is known.
        if (w > 0 && h > 0)
        {
            isInitted = false;
            setLyricSize(h * 2 / 3);
            initLyric();
        }
    }

    @Override
    public void setLyricSize(int size)
    {
        super.setLyricSize(size);
        paint.setTextSize(size);
    }

    private int top;

    private Bitmap localBitmap;

    private int left;

    /**
     * Whole seconds until the shown sentence starts; onDraw draws icons only for values 1 to 4.
     */
    private int preperSecond;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (preperSecond <= 0 || preperSecond > 4)
        {
            return;
        }
        if (localBitmap == null)
        {
            localBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.record_img_stop)).getBitmap();
            if (localBitmap != null)
            {
                // Centres a row six icons wide, e.g. width 600 and icon 40 give left 180, so icons
                // sit 1.5 widths apart at 180, 240, 300, 360.
                left = (getWidth() - localBitmap.getWidth() * 6) >> 1;
            }
        }
        if (localBitmap != null)
        {
            for (int a = 0; a < preperSecond; a++)
            {
                canvas.drawBitmap(localBitmap, left + (int) (a * localBitmap.getWidth() * 1.5), top, null);
            }
        }
    }
}
