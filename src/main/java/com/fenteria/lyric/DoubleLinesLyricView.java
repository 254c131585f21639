/*
 * Shows a lyric as two stacked karaoke lines, the upper one left-aligned and the lower one
 * right-aligned, that take turns. When one line finishes its sentence, it jumps to the next
 * sentence the other line does not hold. A lyric passed to rend or setLyricsReader is split to the
 * view's width by LyricController.checkLyric, so loading waits for onSizeChanged if the view has
 * no width yet. Times come from seekto or from a private LyricController timer that reads a clock
 * kept here. Before a sentence starts, the view draws a row of countdown icons itself.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class DoubleLinesLyricView extends LinearLayout implements LyricRender {

	/**
	 * Measuring paint used only for splitting sentences; its size and typeface follow the lines'
	 * so that splits match what is drawn.
	 */
	private final Paint paint = new Paint();

	private Lyric lyric;

	/**
	 * One layout object shared by both lines: full width, zero height, weight 1, so the two lines
	 * split the height evenly.
	 */
	private final LayoutParams params = new LayoutParams(
			LayoutParams.MATCH_PARENT, 0, 1);

	/**
	 * Set once sentences have been split and loaded for the current width; cleared when the lyric,
	 * size or width changes so that initLyric runs again.
	 */
	private boolean isInitted;

	private LyricSurfaceView lyricView1;
	private LyricSurfaceView lyricView2;

	/**
	 * Whole seconds left until the sentence at lastPosition starts; onDraw draws this many icons.
	 */
	private int preperSecond;
	/**
	 * Left edge of the first icon, set on the first draw that loads the bitmap.
	 */
	private int left;
	private int top;
	private Bitmap localBitmap;
	/**
	 * currentPosition is the index most recently loaded into either line; on each switch
	 * lastPosition takes its old value, and the countdown measures time to the sentence at
	 * lastPosition.
	 */
	private int currentPosition;
	private int lastPosition;

	public DoubleLinesLyricView(Context context) {
		super(context);
		init();
	}

	public DoubleLinesLyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DoubleLinesLyricView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		// Drawing stays off until a countdown needs it, so only the child lines draw.
		setWillNotDraw(true);

		lyricView1 = new LyricSurfaceView(getContext());
		lyricView2 = new LyricSurfaceView(getContext());

		lyricView1.setGravity(Gravity.LEFT);
		lyricView2.setGravity(Gravity.RIGHT);

		lyricView1.setLayoutParams(params);
		lyricView2.setLayoutParams(params);

		paint.setTextSize(50);

		addView(lyricView1);
		addView(lyricView2);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w > 0 && h > 0) {
			isInitted = false;
			// Text size is a third of the view height (for example, h = 300 gives a size of 100)
			// unless setSize fixed one. Initialization is reset so sentences are split again at
			// the new width.
			setLyricSize(fixedLyricSize > 0 ? fixedLyricSize : h / 3);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == GONE) {
			lyricView1.setCurrentTime(-1);
			lyricView2.setCurrentTime(-1);
		}
	}

	/**
	 * Sets both lines and the measuring paint, then tries to split again; initLyric does nothing
	 * unless isInitted was cleared first, as onSizeChanged and setSize do.
	 */
	private void setLyricSize(int lyricSize) {
		lyricView1.setLyricSize(lyricSize);
		lyricView2.setLyricSize(lyricSize);
		paint.setTextSize(lyricSize);
	
		initLyric();
	}

	@Override
	public void rend(Lyric lyric) {
		// A null lyric clears the lines only if one was showing; hiding is posted so that it runs
		// on the UI thread even when rend comes from the timer thread.
		if (lyric == null) {
			if (this.lyric != null) {
				lyricView1.setSentence(null);
				lyricView2.setSentence(null);
				post(new Runnable() {

					@Override
					public void run() {
						lyricView1.setVisibility(GONE);
						lyricView2.setVisibility(GONE);
					}
				});
			}
		} else {
			// Only a different lyric object resets and reloads; passing the same one again leaves
			// the lines where they are.
			if (this.lyric != lyric) {
				this.lyric = lyric;
				isInitted = false;

				post(new Runnable() {

					@Override
					public void run() {
						lyricView1.setVisibility(VISIBLE);
						lyricView2.setVisibility(VISIBLE);
					}
				});

				initLyric();
			}
		}
		this.lyric = lyric;
	}

	private void initLyric() {
		// Without a width checkLyric cannot split, so the load waits for onSizeChanged.
		if (lyric == null || isInitted || getWidth() <= 0) {
			return;
		}
		isInitted = true;
		// Replaces the lyric's sentence list with the split one, so the positions below refer to
		// split sentences.
		LyricController.checkLyric(lyric, paint, this);
		final List<Sentence> sentences = lyric.getSentences();
		
		if (sentences != null){
			final int size = sentences.size();
			if(size > 0){
				// The upper line starts on sentence 0 and the lower on sentence 1; a one-sentence
				// lyric leaves the lower line as it was.
				Sentence sentence1 = sentences.get(0);
				lyricView1.setSentence(sentence1);
				lyricView1.setPosition(0);
				lyricView1.setCurrentTime(0);
				
				if(size > 1){
					Sentence sentence2 = sentences.get(1);
					lyricView2.setSentence(sentence2);
					lyricView2.setPosition(1);
					lyricView2.setCurrentTime(0);
				}
			}
		}
		currentPosition = 0;
		lastPosition = 0;
	}

	@Override
	public void setCurrentTime(long currentTime) {
		final Lyric lyric = this.lyric;
		if (lyric != null) {
			final boolean switched1 = setCurrentTime(lyricView1,
					currentTime);
			final boolean switched2 = setCurrentTime(lyricView2,
					currentTime);

			// True when either line moved to a new sentence on this tick.
			boolean switched = !(!switched1 && !switched2);
			
			if (!switched &&lastPosition < lyric.getSentences().size()){
				final long nextTime = lyric.getSentences().get(lastPosition).getTimestamp();
				// A countdown is considered only on a tick with no switch: before the first
				// sentence, when the next start is at least 6 s away, or once a countdown has
				// begun.
				if ((lastPosition == 0 || nextTime - currentTime >= 6000) || preperSecond > 0){
					// The difference is cast to int before dividing, so it truncates toward zero:
					// a next start of 20000 at time 16500 gives 3.
					preperSecond = (int)(nextTime - currentTime)/1000;
					// Drawing is switched on only from 4 seconds down; a gap of 6500 ms sets 6 but
					// shows nothing until later ticks bring it to 4.
					if ( preperSecond <= 4){
						post(new Runnable() {

							@Override
							public void run() {
								setWillNotDraw(false);
								invalidate();
							}
						});
						return;
					}
				}
			}
		}
		// The flag is set before posting, so repeated ticks queue only one call that turns drawing
		// off.
		if (!isWillNotDraw) {
			isWillNotDraw = true;
			post(new Runnable() {

				@Override
				public void run() {
					setWillNotDraw(true);
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (preperSecond > 0){
			if (localBitmap == null){
				localBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.record_img_stop)).getBitmap();
				if (localBitmap != null){
					// Centres a row six icons wide: a width of 1080 and an icon of 60 give (1080 -
					// 360) / 2 = 360.
					left = (getWidth() - (localBitmap.getWidth() * 6)) >> 1;
				}
			}
			if (localBitmap != null){
				for(int i=0;i<preperSecond;i++){
					// Icons are spaced one and a half icon widths apart.
					canvas.drawBitmap(localBitmap, left + (int)(i*localBitmap.getWidth()*1.5), top, null);
				}
			}
		}
	}

	/**
	 * Mirrors the value last passed to setWillNotDraw, which the override below keeps current.
	 */
	private boolean isWillNotDraw;

	/**
	 * Moves one line to its next sentence once it reports that the current one ended. It scans
	 * forward from the line's index, skipping the index the other line holds and any sentence
	 * already ended by the line's own test, and returns true only if it loaded one. With the lines
	 * on 0 and 1, when the upper line ends it skips 1 and takes 2, so the lines leapfrog. Past the
	 * last sentence it returns false.
	 */
	private boolean setCurrentTime(iLyricView lyricView, long currentTime) {
		lyricView.setCurrentTime(currentTime);
		if (lyricView.isSentenceEnd() && lyric != null) {
			final int position = lyricView.getPosition();
			final List<Sentence> sentences = lyric.getSentences();
			final int size = sentences.size();
			int _position = position;
			while (lyric != null && ++_position < size) {
				if (_position == getOtherPostion(lyricView)) {
					continue;
				}
				final Sentence sentence = sentences.get(_position);
				if (!lyricView.isSentenceEnd(sentence)) {
					lyricView.setSentence(sentence);
					lyricView.setPosition(_position);
					lastPosition = currentPosition;
					currentPosition = _position;
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void setWillNotDraw(boolean willNotDraw) {
		isWillNotDraw = willNotDraw;
		super.setWillNotDraw(willNotDraw);
	}

	private int getOtherPostion(iLyricView lyricView) {
		return lyricView == lyricView1 ? lyricView2.getPosition() : lyricView1
				.getPosition();
	}

	@Override
	public void setDrawOnTop(boolean isDrawOnTop) {
		lyricView1.setDrawOnTop(isDrawOnTop);
		lyricView2.setDrawOnTop(isDrawOnTop);
	}

	@Override
	public void setDrawWholeSentence(boolean isDrawWholeSentence) {
		lyricView1.setDrawWholeSentence(isDrawWholeSentence);
		lyricView2.setDrawWholeSentence(isDrawWholeSentence);
	}

	@Override
	public void setDrawSimpleSentence(boolean isDrawSimpleSentence) {
		lyricView1.setDrawSimpleSentence(isDrawSimpleSentence);
		lyricView2.setDrawSimpleSentence(isDrawSimpleSentence);
	}

	@Override
	public void setLyricColor(int color1, int strokeColor1, int color2,
			int strokeColor2) {
		lyricView1.setLyricColor(color1, strokeColor1, color2, strokeColor2);
		lyricView2.setLyricColor(color1, strokeColor1, color2, strokeColor2);
	}

	@Override
	public View getView() {
		return this;
	}

	// ============= the karaoke screen's calls =============

	/** 0 none, 1 loading, 3 no lyric, 4 showing. */
	private int lrcStatus;
	/**
	 * Text size set by setSize; 0 lets onSizeChanged use a third of the height.
	 */
	private int fixedLyricSize;

	/**
	 * The view keeps its own clock between the player's seekto calls: the time last set plus the
	 * time since, while playing. The controller ticks it; the view draws itself from the tick, as
	 * its lyric comes as an object rather than from a file the controller loads.
	 */
	private long clockTime;
	private long clockStart;
	private boolean clockRunning;
	/**
	 * Its lyric is never set, so setIsStop(false) schedules a tick every 1000 ms.
	 */
	private final LyricController clock = new LyricController(new LyricController.LyricControllerListener() {
		@Override
		public long onGetCurrentTime() {
			return currentClockTime();
		}

		@Override
		public boolean onUpdateTime(long currentTime) {
			setCurrentTime(currentTime);
			// Returning false keeps the controller from pushing to renders; the view updates
			// itself from this call on the timer thread.
			return false;
		}
	});

	/**
	 * While running, the clock adds elapsed uptime: set to 30000 and started 2500 ms ago, it gives
	 * 32500. Synchronized because the timer thread reads it while the UI thread sets it.
	 */
	private synchronized long currentClockTime() {
		return clockRunning ? clockTime + SystemClock.uptimeMillis() - clockStart : clockTime;
	}

	private synchronized void setClock(long time, boolean running) {
		clockTime = time;
		clockStart = SystemClock.uptimeMillis();
		clockRunning = running;
	}

	public Lyric getLyricsReader() {
		return lyric;
	}

	/**
	 * A null lyric clears the lines but leaves lrcStatus as it was.
	 */
	public void setLyricsReader(Lyric lyric) {
		rend(lyric);
		if (lyric != null) {
			lrcStatus = 4;
		}
	}

	/** Clears the lyric and stops the clock before the next song. */
	public void initLrcData() {
		// Stops the timer first so that no tick runs against the cleared clock or lyric.
		clock.setIsStop(true);
		setClock(0, false);
		rend(null);
		lrcStatus = 0;
	}

	public int getLrcStatus() {
		return lrcStatus;
	}

	public void setLrcStatus(int lrcStatus) {
		this.lrcStatus = lrcStatus;
	}

	public void play(int time) {
		// The clock is set before the timer starts, so the first tick reads the new time.
		setClock(time, true);
		clock.setIsStop(false);
	}

	public void seekto(int time) {
		setClock(time, clockRunning);
		// The lines only move forward, so a seek back before both shown sentences starts them
		// over from the first.
		final Lyric lyric = this.lyric;
		// For example, with the lines on 5 and 6, sentence 5 at 40000 ms and a seek to 12000,
		// sentences 0 and 1 are reloaded.
		final int first = Math.min(lyricView1.getPosition(), lyricView2.getPosition());
		if (lyric != null && isInitted && first > 0 && first < lyric.getSentences().size()
				&& time < lyric.getSentences().get(first).getTimestamp()) {
			isInitted = false;
			initLyric();
		}
		setCurrentTime(time);
	}

	public void pause() {
		// Freezes the clock at the current time; resume restarts counting from that value.
		setClock(currentClockTime(), false);
		clock.setIsStop(true);
	}

	public void resume() {
		setClock(currentClockTime(), true);
		clock.setIsStop(false);
	}

	/** Puts the given space between the two lines. */
	public void setSpaceLineHeight(float height) {
		// A new object, so the shared params that the upper line still uses get no margin.
		LayoutParams second = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		second.topMargin = (int) height;
		lyricView2.setLayoutParams(second);
	}

	/** Fixes the text size; the second size (of a translation line) has no line here. */
	public void setSize(int size, int extraSize, boolean invalidate) {
		// The fixed size also wins over later height changes in onSizeChanged.
		fixedLyricSize = size;
		isInitted = false;
		setLyricSize(size);
	}

	/** The colour of the sung part; the first of the colours is used. */
	public void setPaintHLColor(int[] colors, boolean invalidate) {
		// Keeps the other three values as the upper line's draw controller holds them and passes
		// the first entry of colors, which must not be empty.
		LyricDrawController c = lyricView1.getDrawController();
		setLyricColor(c.colors1[1], c.colors2[1], colors[0], c.colors2[0]);
	}

	/** The colour of the part not yet sung; the first of the colours is used. */
	public void setPaintColor(int[] colors, boolean invalidate) {
		LyricDrawController c = lyricView1.getDrawController();
		setLyricColor(colors[0], c.colors2[1], c.colors1[0], c.colors2[0]);
	}

	public void setTypeFace(Typeface typeface) {
		// The measuring paint gets the typeface too, but sentences already split keep their split
		// until the next reinitialisation.
		paint.setTypeface(typeface);
		for (LyricSurfaceView view : new LyricSurfaceView[] { lyricView1, lyricView2 }) {
			view.getDrawController().getPaint1().setTypeface(typeface);
			view.getDrawController().getPaint2().setTypeface(typeface);
		}
	}
}
