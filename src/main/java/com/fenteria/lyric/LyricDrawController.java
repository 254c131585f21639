/*
 * Draws a single lyric line onto a view's canvas with a two-colour split that moves across the
 * text as playback advances. Callers pass in the playback time and the current Sentence through
 * the setters. preDraw then turns the time into a fraction of the line's width and stores it in
 * positions. draw uses that fraction as both stops of a LinearGradient, so the text is coloured in
 * two parts split at that point. preDraw and draw share preDrawSentence and hasPreDrawed, so draw
 * reuses the result of a preceding preDraw or runs preDraw itself.
 */
package com.fenteria.lyric;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;

import java.util.List;

public class LyricDrawController {

    /**
     * Text size in pixels; draw also uses it as the line height when placing the baseline.
     */
    int lyricSize = 50;
    int position;
    // 无左右空白,顶格显示 用 左顶格,右顶格,右顶格
    int gravity;

    long currentTime = -1;
    Sentence sentence;
    Sentence preDrawSentence;
    /**
     * Set by setSentence and cleared by draw; while it is false, preDraw lets a surface view skip
     * a frame whose fraction has not moved.
     */
    boolean drawFlag;
    /**
     * True from a preDraw that asked for a redraw until the next draw, which consumes it.
     */
    boolean hasPreDrawed;

    boolean hasStroke = true;
    boolean isDrawWholeSentence;
    boolean isDrawSimpleSentence;

    /**
     * Fill paint for the text; paint2 is drawn first with a 4px stroke, so its colours show as an
     * outline around this fill.
     */
    final Paint paint1 = new Paint();
    final Paint paint2 = new Paint();
    /**
     * The CLEAR transfer mode makes drawPaint erase every pixel in the clip instead of painting
     * over it.
     */
    final Paint paint_blank = new Paint();

    /**
     * Index 0 colours the text left of the gradient stop and index 1 the text right of it;
     * setLyricColor overwrites both.
     */
    final int[] colors1 = new int[] { Color.RED, Color.WHITE };
    final int[] colors2 = new int[] { Color.WHITE, Color.BLACK };
    /**
     * Both entries are always written together with the same value, the progress fraction, which
     * gives a hard colour edge; -1 marks that there is no lyric to show.
     */
    final float[] positions = new float[2];

    // ============= function =============
    public LyricDrawController() {
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setTextSize(lyricSize);

        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        paint2.setStrokeWidth(4f);
        paint2.setTextSize(lyricSize);

        paint_blank.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * 提交前预先计算绘制中所需要的参数
     * 
     * @return true 表示计算后数值有变化,需要重新绘制
     * */
    public boolean preDraw(iLyricView view) {
        Sentence currentSentence = sentence;
        // With no time yet or no usable sentence, the -1 sentinel is stored once; later calls
        // return false, so nothing is redrawn until a lyric arrives.
        if (currentTime < 0 || null == currentSentence || currentSentence.isEmpty()) {
            if (positions[0] != -1) {
                positions[0] = positions[1] = -1;
                preDrawSentence = currentSentence;
                hasPreDrawed = true;
                return true;
            }
            return false;
        }

        boolean sv = view instanceof LyricSurfaceView;
        // 缓存计算结果,LyricSurfaceView 仅在进度变化或句子切换时重绘
        float v = computePercent(currentSentence);
        // Only a surface view is skipped here; any other view gets true, so its own redraw still
        // paints the line.
        if (sv && !drawFlag && positions[0] == v) {
            return false;
        }
        positions[0] = positions[1] = v;
        preDrawSentence = currentSentence;
        hasPreDrawed = true;
        return true;
    }

    public void clearCanvas(Canvas canvas) {
        canvas.drawPaint(paint_blank);
    }

    public void draw(iLyricView lyricView, Canvas canvas) {
        // draw may be called without a prior preDraw; if that preDraw reports no change, the
        // previous frame is left as it is.
        if (!hasPreDrawed) {
            if (!preDraw(lyricView)) {
                return;
            }
        }
        hasPreDrawed = false;

        Sentence currentSentence = preDrawSentence;
        if (null == currentSentence) {
            // A surface keeps its last frame, so the line shown before is wiped.
            if (lyricView instanceof LyricSurfaceView) {
                clearCanvas(canvas);
            }
            return;
        }
        // Resetting the flag here lets the next preDraw skip unchanged frames for this sentence.
        drawFlag = false;
        boolean sv = lyricView instanceof LyricSurfaceView;

        // -1 表示没有歌词,只需清空画布
        if (sv && positions[0] == -1) {
            clearCanvas(canvas);
            return;
        }
        View itemView = lyricView.getView();

        Integer restoreCount = null;
        if (sv) {
            // When the view is partly scrolled above its parent, drawing is clipped to the visible
            // part; the state is saved so the clip can be undone at the end.
            if (itemView.getTop() < 0) {
                restoreCount = canvas.save();
                canvas.clipRect(0, -itemView.getTop(), canvas.getWidth(), canvas.getHeight());
            }
            float scale = ((LyricSurfaceView) lyricView).getScale();
            canvas.scale(scale, scale);
        }

        // Width and height are read from the clip after clipping and scaling, so the layout below
        // happens in that space.
        Rect rect = canvas.getClipBounds();
        int viewWidth = 0, viewHeight = 0;
        if (null != rect) {
            viewWidth = rect.right - rect.left;
            viewHeight = rect.bottom - rect.top;
        }
        String content = currentSentence.getContent();
        // 文字的每个部分宽高不同,需要使用measureText
        float content_width = paint1.measureText(content);
        float content_left;
        switch (gravity) {
        case Gravity.LEFT:
        case Gravity.START:
            content_left = 0;
            break;
        case Gravity.RIGHT:
        case Gravity.END:
            content_left = viewWidth - itemView.getPaddingLeft() - itemView.getPaddingRight() - content_width;
            break;
        default:
            // Centring halves the free space with an integer shift: a width of 1000, no padding
            // and a text width of 400 give a left edge of 300.
            content_left = (int) (viewWidth - itemView.getPaddingLeft() - itemView.getPaddingRight() - content_width) >> 1;
            break;
        }

        content_left += itemView.getPaddingLeft();
        // Subtraction binds tighter than the shift, so the whole free height is halved: a height
        // of 150, no padding and size 50 give 50, and content_top becomes 100, the baseline one
        // text size below the top of the centred band.
        float content_off = viewHeight - itemView.getPaddingTop() - itemView.getPaddingBottom() - lyricSize >> 1;
        // Keeps the text from rising above the top padding when the view is shorter than the text
        // size.
        if (content_off < 0) {
            content_off = 0;
        }
        float content_top = content_off + itemView.getPaddingTop() + lyricSize;
        // A surface keeps its old pixels, so it is erased before each new frame.
        if (sv) {
            clearCanvas(canvas);
        }

        if (hasStroke) {
            // The gradient spans exactly the measured text width, so the stop fraction maps to
            // that share of the text.
            LinearGradient shader2 = new LinearGradient(content_left, 0, content_left + content_width, 0, colors2, positions, Shader.TileMode.CLAMP);
            paint2.setShader(shader2);
            canvas.drawText(content, content_left, content_top, paint2);
        }
        LinearGradient shader1 = new LinearGradient(content_left, 0, content_left + content_width, 0, colors1, positions, Shader.TileMode.CLAMP);
        paint1.setShader(shader1);
        canvas.drawText(content, content_left, content_top, paint1);

        // Only a clip that was saved above is undone.
        if (null != restoreCount) {
            canvas.restoreToCount(restoreCount);
        }

    }

    /** @return between [0,1] */
    float computePercent(Sentence sentence) {
        // Simple mode keeps the stop at 0, so no part of the line counts as reached.
        if (isDrawSimpleSentence) {
            return 0;
        }
        long startTime = sentence.getTimestamp();
        if (currentTime <= startTime) {
            return 0;
        }
        long endTime = sentence.getTimeEnd();
        if (currentTime >= endTime) {
            return 1;
        }
        // Whole-sentence mode moves the stop straight to the right edge once the line has started,
        // skipping per-word progress.
        if (isDrawWholeSentence) {
            return 1;
        }
        List<Word> words = sentence.getWords();
        if (words == null || words.isEmpty()) {
            return 0;
        }

        long relTime = currentTime - sentence.getTimestamp();
        float w = 0;
        // Word times are relative to the sentence start. With two words of width 100 timed 0-500
        // and 500-1000, a timespan of 500 and a words width of 200, relTime 750 gives 100 +
        // 250/500*100 = 150, so the result is 0.75.
        for (Word word : words) {
            if (relTime > word.getTimeEnd()) {
                w += word.getWidth();
            } else if (relTime > word.getTimestamp()) {
                w += ((float) relTime - word.getTimestamp()) / word.getTimespan() * word.getWidth();
                break;
            } else {
                break;
            }
        }
        return w / sentence.getWordsWidth();
    }

    public boolean isSentenceEnd() {
        return isSentenceEnd(sentence);
    }

    public boolean isSentenceEnd(Sentence sen) {
        // A null sentence counts as ended; a time equal to the end is not yet past it.
        return null == sen || currentTime > sen.getTimeEnd();
    }

    // ============= set & get =============

    public boolean setCurrentTime(long time) {
        // Returns true only on a change, which lets callers decide whether to request a redraw;
        // the new time is read on the next preDraw.
        if (currentTime != time) {
            currentTime = time;
            return true;
        }
        return false;
    }

    public boolean setSentence(Sentence currentSentence) {
        if (sentence != currentSentence) {
            sentence = currentSentence;
            // Forces the next preDraw to report a change even if the new line's fraction equals
            // the old one.
            drawFlag = true;
            return true;
        }
        return false;
    }

    public boolean setLyricSize(int size) {
        if (lyricSize != size) {
            lyricSize = size;
            // Both paints follow the new size, so measureText matches the drawn text and the
            // baseline offset.
            paint1.setTextSize(size);
            paint2.setTextSize(size);
            return true;
        }
        return false;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Paint getPaint1() {
        return paint1;
    }

    public Paint getPaint2() {
        return paint2;
    }

    public void setDrawWholeSentence(boolean isDrawWholeSentence) {
        this.isDrawWholeSentence = isDrawWholeSentence;
    }

    public void setDrawSimpleSentence(boolean isDrawSimpleSentence) {
        this.isDrawSimpleSentence = isDrawSimpleSentence;
    }

    // 这4个参数直接控制了歌词逐渐变色效果.
    public void setLyricColor(int lyricEnd, int strokeEnd, int lyricStart, int strokeStart) {
        colors1[0] = lyricStart;
        colors1[1] = lyricEnd;
        colors2[0] = strokeStart;
        colors2[1] = strokeEnd;
        // Two zero stroke colours, which are fully transparent, turn the outline pass off
        // entirely.
        if (strokeEnd == strokeStart && strokeEnd == 0) {
            hasStroke = false;
        } else {
            hasStroke = true;
        }
    }

}
