/*
 * Shows a lyric's sentences as rows of a disabled ListView that feeds from its own adapter, and
 * scrolls so the current sentence sits at the top as playback time advances. rend stores the
 * lyric. Once the view has a width, initLyric measures the lyric with LyricController and hands
 * its sentences to the adapter; onSizeChanged sets the row height to half the view height and the
 * text size to a third of it. Each setCurrentTime call updates the adapter, rescales and times the
 * visible iLyricView rows, moves currentPosition, and posts either a jump or a 400 ms smooth
 * scroll. Before a sentence that starts within about four seconds after a gap, drawing is switched
 * on and onDraw paints one icon per remaining second.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 *	使用ListView进行多个歌词的显示，可以进行滚动等操作
 */
public final class LyricListView extends ListView implements LyricRender, AbsListView.OnScrollListener {
	/**
	 * The only adapter the list uses; setAdapter accepts nothing except null.
	 */
	private final LyricAdapter adapter = new LyricAdapter();
	
	/**
	 * Mirrors the last value passed to setWillNotDraw, so setCurrentTime can tell whether onDraw
	 * is active without posting a redundant change.
	 */
	private boolean isWillNotDraw;
	/**
	 * Index into lyric.getSentences() of the sentence meant to sit at the top; the posted scroll
	 * runnables read it when they run, so they always use the latest value.
	 */
	private int currentPosition;
	
	/**当前的毫秒*/
	private long currentTime;
	private int lyricSize;
	/**
	 * Its text size follows setLyricSize, and checkLyric measures the sentences with it.
	 */
	private final Paint paint = new Paint();
	private Lyric lyric;
	
	/**
	 * True once the current lyric has been measured and given to the adapter; a new lyric or a
	 * size change clears it.
	 */
	private boolean isInitted;
	
	public LyricListView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LyricListView(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public LyricListView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Rows are display-only: no touch, focus, dividers, scrollbar, fading edge or visible
	 * selector. Drawing starts off, so onDraw runs only while a countdown is shown.
	 */
	private void init(){
		setEnabled(false);
		setVerticalScrollBarEnabled(false);
		setDivider(null);
		setDividerHeight(0);
		setFadingEdgeLength(0);
		setCacheColorHint(Color.TRANSPARENT);
		setSelector(R.color.transparent);
		setWillNotDraw(true);
		setFocusable(false);
		setItemsCanFocus(false);
		setOnScrollListener(this);
		super.setAdapter(adapter);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only null is accepted, and it detaches the internal adapter.
		if(adapter != null){
			throw new RuntimeException("不支持此方法");
		}
		super.setAdapter(null);
	}
	
	@Override
	public void setCurrentTime(long time) {
		if(time >= 0){
			adapter.setCurrentTime(time);
			setLyricPosition(time);
			//更新最新时间
			currentTime = time;
			final int currentP = currentPosition;
			Lyric l = lyric;
			// The countdown applies when this is the first sentence, when its start is at least
			// 6000 ms away, or when a countdown is already running. preperSecond is then set to
			// the whole seconds left. Example: start 20000 and time 10000 give 10, which is above
			// 4, so drawing is turned off. Later, time 16500 gives 3, and three icons are drawn.
			if(l != null && currentP < l.getSentences().size()){
				Sentence s = l.getSentences().get(currentP);
				/**该句歌词的开始时间*/
				long startTime = s.getTimestamp();
				/**计算休息的时长，第一句之前也进行休息时间计算*/
				if((currentP == 0 || startTime - time >= 6000 || preperSecond > 0) 
						&& (preperSecond = (int)((startTime - time) / 1000)) <= 4){
					// If drawing is already on, a redraw is enough; otherwise setWillNotDrawFalse
					// turns it on from the UI thread.
					if(!isWillNotDraw){
						postInvalidate();
					}else{
						post(setWillNotDrawFalse);
					}
					return;
				}
			}
			// The flag is set at once so that later calls do not post the same change again before
			// the runnable runs.
			if(!isWillNotDraw){
				isWillNotDraw = true;
				post(setWillNotDrawTrue);
			}
		}
	}
	
	/**
	 * currentTime still holds the previous call's time here, because setCurrentTime updates it
	 * only afterwards; this comparison is what tells a seek back from normal progress.
	 */
	private void setLyricPosition(long time){
		final Lyric l = lyric;
		if(l != null){
			int oldP = currentPosition;
			int newP = currentPosition;
			
			for (int i = 0; i < getChildCount(); i++) {
				iLyricView childItem = (iLyricView)getChildAt(i);
				if(childItem != null){
					// The scale shrinks as the row top moves away from the list top, as 0.55 + (h
					// - |top|) / 2h, clamped to 0.8 to 1. For h = 600, top = 300 gives 0.8, and
					// top = 0 gives 1.05, which is clamped to 1.
					float tsc = 0.55f + (getHeight() - Math.abs(childItem.getView().getTop())) / (float)(getHeight() << 1);
					if(tsc < 0.8f){
						tsc = 0.8f;
					}else if(tsc > 1){
						tsc = 1.f;
					}
					childItem.setScale(tsc);
					childItem.setCurrentTime(time);
					// A row whose sentence has finished proposes the following index; the last
					// such visible row wins.
					if(childItem.isSentenceEnd()){
						newP = childItem.getPosition() + 1;
					}
				}
			}
			
			//重置
			if(time == 0){
				// Time zero means a reset: unless the first row is already sentence 0 flush at the
				// top, jump back to index 0 and cancel any pending smooth scroll.
				if(getChildCount() > 0){
					iLyricView child = (iLyricView)getChildAt(0);
					if(!((child == null || child.getPosition() == 0) && child.getView().getTop() == 0)){
						currentPosition = 0;
						removeCallbacks(smoothScrollToPositionFromTopRunnable);
						post(setSelectionRunnable);
					}
				}
			}
			//往回滚
			else if(time < currentTime){
				// On a backward seek, the first sentence whose end time is positive and not before
				// time becomes current; if none matches, newP keeps the row-based value.
				int foundInex = 0;
				for(Sentence s:l.getSentences()){
					if(s.getTimeEnd() > 0 && time <= s.getTimeEnd()){
						newP = foundInex;
						break;
					}
					foundInex++;
				}
				if(currentPosition != newP){
					currentPosition = newP;
					removeCallbacks(smoothScrollToPositionFromTopRunnable);
					post(setSelectionRunnable);
				}
			}
			//新的歌词
			else if(newP > oldP){
				// Moving forward, skip every sentence that has already ended by time, as after a
				// seek over several sentences.
				List<Sentence> ls = l.getSentences();
				while(newP < ls.size()){
					Sentence s = ls.get(newP);
					if(time >= s.getTimeEnd()){
						newP ++;
					}else{
						break;
					}
				}
				
				// Jumps of more than two sentences use setSelection at once; smaller ones scroll
				// smoothly.
				if(newP - currentPosition > 2){
					currentPosition = newP;
					removeCallbacks(smoothScrollToPositionFromTopRunnable);
					post(setSelectionRunnable);
				}else{
					currentPosition = newP;
					post(smoothScrollToPositionFromTopRunnable);
				}
			}
			else if(newP < oldP){
				// Rows reported an earlier index without a backward seek, so the list jumps back
				// to it.
				currentPosition = newP;
				removeCallbacks(smoothScrollToPositionFromTopRunnable);
				post(setSelectionRunnable);
			}
		}
	}
	
	private final Runnable setSelectionRunnable = new Runnable() {
		@Override
		public void run() {
			setSelection(currentPosition);
		}
	};
	
	/**
	 * Scrolls smoothly for 400 ms, then snaps with setSelection after the same delay so the row
	 * ends at the top.
	 */
	private final Runnable smoothScrollToPositionFromTopRunnable = new Runnable() {
		@Override
		public void run() {
			smoothScrollToPositionFromTop(currentPosition,0,400);
			//该延迟时间最好小于等于smoothScrollToPositionFromTop的时间
			postDelayed(setSelectionRunnable, 400);
		}
	};
	
	/**隐藏列表内容*/
	private final Runnable setWillNotDrawTrue = new Runnable(){
		@Override
		public void run() {
			setWillNotDraw(true);
		}
	};
	/**显示列表内容*/
	private final Runnable setWillNotDrawFalse = new Runnable() {
		@Override
		public void run() {
			setWillNotDraw(false);
			LyricListView.this.invalidate();
		}
	};
	
	/**
	 * Countdown icon, loaded on first use in onDraw.
	 */
	private Bitmap localBitmap;
	/**
	 * 下一句歌词开始前的倒计时秒数
	 */
	private int preperSecond;
	/**
	 * The x of the first icon, which centres a strip six icons wide; it is recomputed in
	 * onSizeChanged.
	 */
	private int left;
	private int top;
	/**
	 * Draws preperSecond copies of the icon, 1.5 icon widths apart. With 3 seconds the icons sit
	 * at left, left + 1.5w and left + 3w. Zero or fewer seconds draws nothing.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		if(preperSecond > 0){
			if(localBitmap == null){
				localBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.record_img_stop)).getBitmap();
				if(localBitmap != null){
					left = (getWidth() - localBitmap.getWidth() * 6) >> 1;
				}
			}
			if(localBitmap != null){
				for(int i=0;i<preperSecond;i++){
					canvas.drawBitmap(localBitmap, left + (int)(i * localBitmap.getWidth() * 1.5), top, null);
				}
			}
		}
    }
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * When scrolling stops with the first visible row more than one row above currentPosition, and
	 * the list can still scroll down, it scrolls on to the current sentence.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() + 1 < currentPosition
				&& getFirstVisiblePosition() + getChildCount() < getCount()){
			smoothScrollToPositionFromTop(currentPosition,0,400);
		}
	}

	/**
	 * A different lyric resets position, time and initialization. It is laid out only if the view
	 * already has a width; otherwise it waits for a later initLyric call such as setLyricSize
	 * makes. A null lyric clears the adapter on the UI thread. The field is assigned last, before
	 * the posted initLyric runs, so that runnable sees the new lyric.
	 */
	@Override
	public void rend(Lyric lyric) {
		if(lyric != null){
			if(this.lyric != lyric){
				isInitted = false;
				currentPosition = 0;
				currentTime = 0;
				if(getWidth() > 0){
					post(new Runnable() {
						@Override
						public void run() {
							initLyric();
						}
					});
				}
			}
		}else if(!adapter.isEmpty()){
			post(new Runnable() {
				@Override
				public void run() {
					adapter.clear();
				}
			});
		}
		this.lyric = lyric;
	}

	/**
	 * For example, h = 600 gives rows of 300 and a text size of 200.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if(w > 0 && h > 0){
			isInitted = false;
			setLyricViewHeight(h >> 1);
			setLyricSize(h / 3);
		}
		if(localBitmap != null){
			left = (w - localBitmap.getWidth() * 6) >> 1;
		}
	}
	
	public void setLyricViewHeight(int lyricViewHeight) {
		adapter.setLyricViewHeight(lyricViewHeight);
	}
	
	public void setLyricSize(int size) {
		if(lyricSize != size){
			adapter.setLyricSize(size);
			paint.setTextSize(size);
			isInitted = false;
			initLyric();
		}
	}
	
	/**
	 * Needs a lyric, a nonzero width and isInitted false. It selects row 0, then replays
	 * currentTime 500 ms later so rows and scroll catch up with playback.
	 */
	private void initLyric(){
		final Lyric l = lyric;
		if(l != null && !isInitted && getWidth() > 0){
			isInitted = true;
			LyricController.checkLyric(l,paint,this);
			adapter.setList(l.getSentences());
			//稍后按当前时间刷新一次
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setCurrentTime(currentTime);
				}
			}, 500);
			currentPosition = 0;
			setSelection(0);
		}
	}
	
	/**
	 * Keeps isWillNotDraw in step with every call, including those from init and from the posted
	 * runnables.
	 */
	@Override
	public void setWillNotDraw(boolean willNotDraw) {
		this.isWillNotDraw = willNotDraw;
		super.setWillNotDraw(willNotDraw);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setDrawOnTop(boolean onTop) {
		adapter.setDrawOnTop(onTop);
	}

	@Override
	public void setDrawWholeSentence(boolean draw) {
		adapter.setDrawWholeSentence(draw);
	}

	@Override
	public void setDrawSimpleSentence(boolean draw) {
		adapter.setDrawSimpleSentence(draw);
	}

	@Override
	public void setLyricColor(int lyricEnd, int strokeEnd, int lyricStart, int strokeStart) {
		adapter.setLyricColor(lyricEnd, strokeEnd, lyricStart, strokeStart);
	}

}
