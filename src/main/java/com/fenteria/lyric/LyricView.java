/*
 * Plain View variant of the sentence display: the LyricDrawController holds the sentence, time and
 * style, and onDraw paints them whenever the view is invalidated. Setters call postInvalidate only
 * when the controller reports a change, and postInvalidate may be called from any thread. Scale is
 * applied through a posted run.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class LyricView extends View implements iLyricView,Runnable {
	private final LyricDrawController drawController = new LyricDrawController();
	private float scale = 1;
	
	
	public LyricView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LyricView(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public LyricView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
	}
	
	
	/**
	 * Paints the controller's state on every pass, without the preDraw check that the
	 * surface-backed views make.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		drawController.draw(this,canvas);
    }

	
	@Override
	public void setCurrentTime(long time) {
		if(drawController.setCurrentTime(time)){
			postInvalidate();
		}
	}

	@Override
	public void setSentence(Sentence sentence) {
		if(drawController.setSentence(sentence)){
			postInvalidate();
		}
	}

	@Override
	public void setLyricSize(int lyricSize) {
		if(drawController.setLyricSize(lyricSize)){
			postInvalidate();
		}
	}

	public void setGravity(int gravity){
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
	
	@Override
	public void setScale(float scale) {
		// The scale is stored at once and applied later on the UI thread by run; an equal value
		// posts nothing.
		if(this.scale != scale){
			this.scale = scale;
			post(this);
		}
	}
	
	@Override
	public void run() {
		this.setScaleX(scale);
		this.setScaleY(scale);
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public LyricDrawController getDrawController() {
		return drawController;
	}
	
	/**
	 * Has no effect for an ordinary View.
	 */
	@Override
	public void setDrawOnTop(boolean onTop) {
	}

	@Override
	public void setDrawWholeSentence(boolean draw) {
		drawController.setDrawWholeSentence(draw);
	}

	@Override
	public void setDrawSimpleSentence(boolean draw) {
		drawController.setDrawSimpleSentence(draw);
	}

	@Override
	public void setLyricColor(int lyricEnd, int strokeEnd, int lyricStart, int strokeStart) {
		drawController.setLyricColor(lyricEnd, strokeEnd, lyricStart, strokeStart);
	}

	@Override
	public View getView() {
		return this;
	}
}
