/*
 * Draws a scrolling window of timed lyric lines onto a transparent surface kept above the window,
 * with a row of countdown images before some lines. rend() installs a lyric, and initLyric() binds
 * its sentences once the view has a size. After that, each setCurrentTime() call picks the line
 * for the playback time, advances any running scroll in preDraw(), and paints one frame in
 * drawText() through the nested draw controller. Rows are pooled LyricView records: onChanged()
 * moves them to the recycler and rebinds lineCount + 1 of them from currentPosition. Frames are
 * painted only while the surface exists and needDraw is set.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Scroller;

import com.obtazo.library.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class LyricListSurfaceView extends SurfaceView implements iLyricView, LyricRender, SurfaceHolder.Callback {
    /**
     * Index a smooth scroll is heading to, or -1 when no scroll is running. preDraw() resets it to
     * -1 once the Scroller finishes, so setLyricPosition() then searches from currentPosition
     * again.
     */
    private int targetPosition = -1;

    private SurfaceHolder holder;
    private int currentPosition;
    private long currentTime;
    private boolean isSurfaceCreated;
    private int lyricViewHeight;
    /**
     * Whole seconds until the current line's timestamp, computed in setCurrentTime(). drawPoints()
     * draws that many images only when the value is 1 to 4.
     */
    private int preperSecond;
    /**
     * Set by onChanged(), setSelection() and setCurrentTime(), and cleared by drawText() before it
     * paints, so each request yields at most one frame.
     */
    private boolean needDraw;//是否需要重绘
    private Bitmap localBitmap;
    private int left, top;
    private final MyLyricDrawController drawController = new MyLyricDrawController();
    private Lyric lyric;
    /**
     * Carries a CLEAR transfer mode, so drawPaint() with it wipes the previous frame to
     * transparent; its text size is also handed to LyricController.checkLyric().
     */
    private final Paint paint = new Paint();
    private Scroller     scroller;
    private List<Sentence> sentences;
    /**
     * Rows currently laid out, in order from the top of the surface; recycler holds rows freed by
     * onChanged() for reuse.
     */
    private final List<LyricView> views = new ArrayList<LyricView>();
    private final Set<LyricView>  recycler = new HashSet<LyricView>();
    /**
     * Scroll offset in pixels from the first line; when a scroll has settled it equals
     * currentPosition * lyricViewHeight.
     */
    private int currentY;
    private int lyricSize;
    /**
     * 显示歌词默认行数，现在2行
     */
    private int lineCount = 2;

    public LyricListSurfaceView(Context context) {
        super(context);
        init();
    }

    public LyricListSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LyricListSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Z-order on top plus a TRANSPARENT holder format puts see-through pixels above the window,
     * and willNotDraw is set because all painting goes through the holder rather than onDraw().
     * The callback keeps isSurfaceCreated current.
     */
    private void init() {
        setZOrderOnTop(true);
        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        setWillNotDraw(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        drawController.setGravity(Gravity.CENTER);
        scroller = new Scroller(getContext());
    }

    /**
     * Rebuilds views from currentPosition, offsetting each row by the partial scroll. Example: row
     * height 50, currentY 120, currentPosition 2 gives offset 20, so rows for positions 2, 3 and 4
     * sit at -20, 30 and 80. Positions past the last sentence get a null sentence and are skipped
     * when drawing.
     */
    private synchronized void onChanged() {
        for (LyricView lyricView: views) {
            recycler.add(lyricView);
        }
        views.clear();

        if (getSentenceCount() > 0) {
            int offset = currentY % lyricViewHeight;
            final Iterator<LyricView> recycler = this.recycler.iterator();
            // One extra row keeps a line visible while the top row is partly scrolled out.
            for (int i = 0, n = lineCount + 1; i < n; i++) {
                int position = currentPosition + i;

                LyricView tempView = null;
                if (recycler.hasNext()) {
                    tempView = recycler.next();
                    recycler.remove();
                }
                LyricView lyricView = getView(position, tempView);
                lyricView.top = lyricViewHeight * i - offset;

                setViewScale(lyricView);
                views.add(lyricView);
            }
        }
        needDraw = true;
    }

    /**
     * Acts only when a different Lyric object is passed. A new lyric resets time, scroll and
     * position state before binding; null empties the sentence list and rebuilds an empty row set,
     * so nothing is drawn.
     */
    @Override
    public void rend(Lyric lyric) {
        if (this.lyric != lyric) {
            this.lyric = lyric;
            if (this.lyric != null) {
                currentPosition = 0;
                currentTime = 0;
                currentY = 0;
                preperSecond = 0;
                targetPosition = 0;
                initLyric();
            } else if (sentences != null && !sentences.isEmpty()) {
                sentences.clear();
                onChanged();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            // 初始化完成
            setLyricViewHeight(h / lineCount);
            setLyricSize(h / (lineCount * 3 / 2));
        }
        if (localBitmap != null) {
            left = (w - localBitmap.getWidth() * 6) >> 1;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Replaying the last time repaints a recreated surface at once instead of waiting for the
        // next time update.
        isSurfaceCreated = true;
        setCurrentTime(currentTime);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
    }

    @Override
    public void setDrawOnTop(boolean drawOnTop) {
        setZOrderOnTop(drawOnTop);
    }

    @Override
    public float getScale() {
        return 0;
    }

    @Override
    public void setScale(float scale) {

    }

    /**
     * Re-derives row height and text size immediately when the view is already laid out; otherwise
     * the next onSizeChanged() uses the new count.
     */
    public void setLineCount(int count) {
        this.lineCount = count;
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }

    @Override
    public void setDrawWholeSentence(boolean isDraw) {
        drawController.setDrawWholeSentence(isDraw);
    }

    @Override
    public void setDrawSimpleSentence(boolean isDraw) {
        drawController.setDrawSimpleSentence(isDraw);
    }

    /**
     * 重绘歌词, 设置进度
     * @param currentTime long
     */
    @Override
    public synchronized void setCurrentTime(long currentTime) {

        // setLyricPosition() must run before this.currentTime is updated, because it detects a
        // seek backwards by comparing against the previous time.
        if (!isSurfaceCreated) {
            return;
        }
        if (!setLyricPosition(currentTime)) {
            return;
        }
        this.currentTime = currentTime;
        int position = this.currentPosition;
        Lyric lyric = this.lyric;
        if (lyric != null && position < lyric.getSentences().size()) {
            // 当前句的开始时间
            long time = lyric.getSentences().get(position).getTimestamp();
            if (position != 0 && time - currentTime < 6000 && preperSecond <= 0) {
                // do nothing
            } else {
                preperSecond = (int) ((time - currentTime) / 1000);
            }
        }

        drawController.setCurrentTime(currentTime);
        needDraw = true;
        preDraw();
    }

    /**
     * Advances the Scroller only when a time update arrives, so the 800 ms scroll moves as fast as
     * setCurrentTime() is called. Example: height 50, currentPosition 2, currentY 160 gives top
     * -60, so currentPosition becomes 3 and the rows land at -10, 40 and 90.
     */
    private void preDraw() {
        if (scroller.computeScrollOffset()) {
            currentY = scroller.getCurrY();
            int top = this.currentPosition * lyricViewHeight - currentY;
            boolean isChanged = false;
            if (top <= -lyricViewHeight) {
                isChanged = true;
                currentPosition = currentY / lyricViewHeight;
                top = top % lyricViewHeight;
            }

            int position = 0;
            for (LyricView lyricView: views) {
                if (isChanged) {
                    // getView() rebinds the same instance in place, so the entries in views stay
                    // valid even though the loop variable is reassigned.
                    lyricView = getView(currentPosition + position, lyricView);
                }
                lyricView.top = lyricViewHeight * position + top;
                setViewScale(lyricView);
                position++;
            }
        } else {
            targetPosition = -1;
        }
        drawText();
    }

    /**
     * Rows at or above the top edge are full size, rows within one row height below it shrink
     * linearly toward 0.8, and lower rows use 0.8. Example: height 100, top 50 gives 1 - 0.5 =
     * 0.5, then 0.8 + 0.1 = 0.9.
     */
    private void setViewScale(LyricView lyricView) {
        float scale;
        if (lyricView.top > 0) {
            final int top = lyricView.top;
            final float MIN_SCALE = 0.8F;
            if (top < lyricViewHeight) {
                scale = 1 - ((float) lyricView.top) / lyricViewHeight;

                float tempScale = MIN_SCALE + scale/5;
                if (tempScale < MIN_SCALE) {
                    tempScale = MIN_SCALE;
                } else if (tempScale > 1.0F) {
                    tempScale = 1.0F;
                }
                scale = tempScale;
            } else {
                scale = MIN_SCALE;
            }
        } else {
            scale = 1;
        }
        lyricView.setScale(scale);
    }

    private void drawText() {
        if (!needDraw) {
            return;
        }
        needDraw = false;
        // lockCanvas() returns null when there is no surface to draw on, and the frame is then
        // dropped even though needDraw is already cleared.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawPaint(paint);

            for (LyricView lyricView: views) {
                // Only rows that have a sentence and overlap the visible band from
                // -lyricViewHeight to the view height are drawn.
                if (lyricView.sentence != null && lyricView.top > -lyricViewHeight && lyricView.top < getHeight()) {
                    drawController.draw(canvas.getWidth(), lyricViewHeight, canvas, lyricView);
                }
            }

            drawPoints(canvas);

            // Always unlocked: the holder stays locked until then, even if the surface was
            // destroyed while drawing.
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Loads the image once and caches it, then spaces copies 1.5 widths apart. Example: width 20
     * and a count of 3 place copies at left, left + 30 and left + 60, where left centres a strip
     * six image widths wide.
     */
    private void drawPoints(Canvas canvas) {
        if (preperSecond <= 0 || preperSecond > 4) {
            return;
        }
        if (localBitmap == null) {
            localBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.record_img_stop)).getBitmap();
            if (localBitmap == null) {
                return;
            }
            left = (getWidth() - localBitmap.getWidth() * 6) >> 1;
        }
        if (localBitmap == null) {
            return;
        }
        for (int i = 0; i < preperSecond; i++) {
            canvas.drawBitmap(localBitmap, left + ((int) (i * localBitmap.getWidth() * 1.5)), top, null);
        }
    }

    /**
     * Returns false only with no lyric or a negative start index. Time 0 snaps to the first line.
     * A time earlier than the last one scans from the start and jumps without animation. Otherwise
     * it walks forward from the scroll target, or from currentPosition, past lines that have
     * already ended, and starts a scroll.
     */
    private boolean setLyricPosition(long currentTime) {
        Lyric lyric = this.lyric;
        if (lyric == null) {
            return false;
        }

        int position = this.targetPosition;
        if (position == -1) {
            position = this.currentPosition;
        }
        if (position < 0) {
            return false;
        }
        if (currentTime == 0) {
            if (!views.isEmpty()) {
                LyricView lyricView = views.get(0);
                if (lyricView.position != 0 || lyricView.top != 0) {
                    setSelection(0);
                }
            }
            return true;
        }

        if (currentTime < this.currentTime) {
            int index = 0;
            for (Sentence sentence: lyric.getSentences()) {
                // Picks the first sentence whose positive end time has not passed yet; if none
                // matches, position keeps its starting value.
                if (sentence.getTimeEnd() > 0 && currentTime <= sentence.getTimeEnd()) {
                    position = index;
                    break;
                }
                index++;
            }
            if (currentPosition != position) {
                setSelection(position);
            }
            return true;
        }

        List<Sentence> sentences = lyric.getSentences();
        for (int i = position;
             i < sentences.size() && currentTime >= sentences.get(i).getTimeEnd();
             i++, position++);
        // Skipping the current target avoids restarting the same scroll on every tick. A position
        // at or beyond the last index is pulled back to count - 2, so with 10 lines the window
        // stops at index 8 and shows the final two lines.
        if (position > currentPosition && position != targetPosition) {
            position = position >= getSentenceCount() - 1 ? getSentenceCount() - 2: position;
            smoothScrollToPositionFromTop(position);
        }
        return true;
    }

    private void setSelection(int position) {
        // Rejects starts beyond count + 1 - lineCount. Example: 10 lines and lineCount 2 accept
        // indexes up to 8. Any running scroll is aborted so preDraw() does not move the window
        // back.
        if (position != currentPosition && position < getSentenceCount() + 1 - lineCount) {
            scroller.abortAnimation();
            currentPosition = position;
            currentY = currentPosition * lyricViewHeight;
            onChanged();
            needDraw = true;
        }
    }

    /**
     * Starts an 800 ms vertical scroll from currentY to position * lyricViewHeight; preDraw()
     * applies its progress.
     */
    private void smoothScrollToPositionFromTop(int position) {
        if (targetPosition != position) {
            targetPosition = position;
            scroller.abortAnimation();
            final int targetY = position * lyricViewHeight;
            if (currentY != targetY) {
                scroller.startScroll(0, currentY, 0, targetY - currentY, 800);
            }
        }
    }

    /**
     * get sentenceCount 即歌词行数
     */
    private int getSentenceCount() {
        return sentences == null ? 0: sentences.size();
    }

    /**
     * Creates a row only when the pool had none, and binds null for positions past the end so the
     * row draws nothing.
     */
    private LyricView getView(int position, LyricView tempView) {
        if (tempView == null) {
            tempView = new LyricView();
        }

        if (sentences != null && position < sentences.size()) {
            tempView.setSentence(sentences.get(position));
        } else {
            tempView.setSentence(null);
        }
        tempView.position = position;
        return tempView;
    }

    @Override
    public void setSentence(Sentence sentence) {
        drawController.setSentence(sentence);
    }

    public void setGravity(int gravity) {
        drawController.setGravity(gravity);
    }

    @Override
    public int getPosition() {
        return drawController.getPosition();
    }

    @Override
    public void setPosition(int position) {
        drawController.setPosition(position);
    }

    @Override
    public boolean isSentenceEnd() {
        return drawController.isSentenceEnd();
    }

    @Override
    public boolean isSentenceEnd(Sentence sentence) {
        return drawController.isSentenceEnd(sentence);
    }

    private void setLyricViewHeight(int lyricHeight) {
        this.lyricViewHeight = lyricHeight;
    }

    @Override
    public void setLyricSize(int lyricSize) {
        if (this.lyricSize != lyricSize) {
            paint.setTextSize(lyricSize);
            drawController.setLyricSize(lyricSize);
            initLyric();
        }
    }

    /**
     * Waits for both a lyric and a laid-out size, because row height and text size come from
     * onSizeChanged(). The sentences are taken after checkLyric() runs, and the rows are rebuilt
     * last from the resulting position.
     */
    private void initLyric() {
        if (lyric == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        LyricController.checkLyric(lyric, paint, this);
        this.sentences = lyric.getSentences();
        setCurrentTime(currentTime);
        onChanged();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public LyricDrawController getDrawController() {
        return drawController;
    }

    @Override
    public void setLyricColor(int lyricEnd, int strokeEnd, int lyricStart, int strokeStart) {
        drawController.setLyricColor(lyricEnd, strokeEnd, lyricStart, strokeStart);
    }

    /**
     * Paints one row using the text paints, colours, gravity and time held by LyricDrawController.
     */
    public static class MyLyricDrawController extends LyricDrawController {

        /**
         * Text is resized by the row scale. Horizontal offset and width are measured only when the
         * row is marked changed; otherwise the cached values are reused.
         */
        public void draw(int width, int lyricViewHeight, Canvas canvas, LyricView lyricView) {
            if (currentTime < 0) {
                return;
            }
            final int top = lyricView.top;
            int textSize = this.lyricSize;

            final Sentence sentence = lyricView.sentence;

            if (sentence == null || StringUtil.isEmpty(sentence.getContent())) {
                return;
            }
            if (lyricView.scale != 1F) {
                textSize = (int)(textSize * lyricView.scale);
            }
            paint1.setTextSize(textSize);
            paint2.setTextSize(textSize);

            String content = sentence.getContent();
            final float currentTextLength;
            float left;
            if (lyricView.isChanged) {
                currentTextLength = paint1.measureText(content);

                switch (gravity) {
                    case Gravity.LEFT:
                    case Gravity.START: {
                        left = 0;
                        break;
                    }
                    case Gravity.RIGHT:
                    case Gravity.END: {
                        left = width - currentTextLength;
                        break;
                    }
                    case Gravity.CENTER_HORIZONTAL:
                    default: {
                        // Example: width 400 and text 250 give (150) >> 1 = 75.
                        left = (int) (width - currentTextLength) >> 1;
                        break;
                    }
                }
                lyricView.left = left;
                lyricView.textLength = currentTextLength;
            } else {
                left = lyricView.left;
                currentTextLength = lyricView.textLength;
            }

            // The baseline centres the text in the row: height 100, text 66 and top 0 give 0 + 66
            // + 17 = 83.
            int bottom = top + textSize + ((lyricViewHeight - textSize) >> 1);

            // Both gradient stops get the same fraction, so with CLAMP the colour switches sharply
            // at that point across the text width.
            positions[0] = positions[1] = computePercent(sentence);
            // The stroke pass is drawn first so the main text lands on top of it.
            if (hasStroke) {
                LinearGradient lineGradient2 = new LinearGradient(left, 0, left + currentTextLength, 0, colors2,
                        positions, Shader.TileMode.CLAMP);
                paint2.setShader(lineGradient2);
                canvas.drawText(content, left, bottom, paint2);
            }

            LinearGradient lineGradient = new LinearGradient(left, 0, left + currentTextLength, 0, colors1, positions, Shader.TileMode.CLAMP);
            paint1.setShader(lineGradient);
            canvas.drawText(content, left, bottom, paint1);
        }
    }

    /**
     * Pooled row record holding its surface offset, sentence index, scale, sentence and cached
     * left edge and text width. Its setters raise isChanged only on a real change, which tells
     * draw() to measure the text again.
     */
    private static final class LyricView {
        private int top;
        /** 在view list中的位置 */
        private int position;
        /** 缩放 */
        private float scale = 1.0F;
        private boolean  isChanged;
        private Sentence sentence;
        private float    left;
        private float    textLength;

        public void setScale(float scale) {
            if (this.scale != scale) {
                this.scale = scale;
                isChanged = true;
            }
        }

        public void setSentence(Sentence sentence) {
            if (this.sentence != sentence) {
                this.sentence = sentence;
                this.isChanged = true;
            }
        }
    }
}
