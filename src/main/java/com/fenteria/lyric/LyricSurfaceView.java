/*
 * Draws one lyric sentence on a translucent SurfaceView placed in front of the window, delegating
 * state and painting to a LyricDrawController. Each setter redraws only when the controller
 * reports a change. drawText then needs a created surface and approval from preDraw before it
 * locks the canvas. Scale changes reach the UI thread through run, which also sets the
 * controller's drawFlag.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class LyricSurfaceView  extends SurfaceView implements iLyricView, SurfaceHolder.Callback,Runnable {
	private final LyricDrawController drawController = new LyricDrawController();
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; while it is false, drawText draws
	 * nothing and this view keeps no pending redraw.
	 */
	private boolean isSurfaceCreated;
	private SurfaceHolder holder; 
	private float scale = 1;
	
	public LyricSurfaceView(final Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LyricSurfaceView(final Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public LyricSurfaceView(Context context) {
		super(context);
		init();
	}
   
	/**
	 * Z-order on top plus the TRANSLUCENT format let the text show over the content behind.
	 * setWillNotDraw(true) is used because painting goes through the holder, not onDraw.
	 */
	private void init(){
		setZOrderOnTop(true);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
		setWillNotDraw(true);
		holder = this.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}
	
	private void drawText(){
		if(isSurfaceCreated && drawController.preDraw(this)){
			Canvas c = getHolder().lockCanvas();  
			if(c != null){
				drawController.draw(this,c);
				// Always unlocked: the holder stays locked until then, and the surface is released
				// only after that, so a destroy while drawing must not skip it.
				getHolder().unlockCanvasAndPost(c);
			}
		}
	}
	
	@Override
	public void setCurrentTime(long time) {
		if(drawController.setCurrentTime(time)){
			drawText();
		}
	}

	@Override
	public void setSentence(Sentence sentence) {
		if(drawController.setSentence(sentence)){
			drawText();
		}
	}

	@Override
	public void setLyricSize(int lyricSize) {
		if(drawController.setLyricSize(lyricSize)){
			drawText();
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
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceCreated = true;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceCreated = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	@Override
	public void setScale(float scale) {
		// Only a changed scale posts run, so repeated equal values cost nothing.
		if(this.scale != scale){
			this.scale = scale;
			post(this);
		}
	}

	/**
	 * Runs on the UI thread, reads the latest scale, and sets drawFlag so the controller knows a
	 * redraw is due after rescaling.
	 */
	@Override
	public void run() {
		this.setScaleX(scale);
		this.setScaleY(scale);
		drawController.drawFlag = true;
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
	 * Unlike the other sentence views, this view maps the option to the surface's own Z-order.
	 */
	@Override
	public void setDrawOnTop(boolean onTop) {
		this.setZOrderOnTop(onTop);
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
