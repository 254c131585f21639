/*
 * Draws one lyric sentence into a non-opaque, hardware-layered TextureView, delegating state and
 * painting to a LyricDrawController. Setters redraw only when the controller reports a change.
 * Before each frame, drawText wipes the canvas with a CLEAR paint so earlier text does not remain.
 * An update that arrives before the texture exists is kept in drawFlag and drawn once
 * onSurfaceTextureAvailable fires. Scale changes are applied on the UI thread.
 */
package com.fenteria.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/** 支持透明的surfaceView */
public final class LyricTextureView extends TextureView implements iLyricView,
		TextureView.SurfaceTextureListener {
	/**
	 * Uses PorterDuff CLEAR mode to wipe the texture to fully transparent.
	 */
	private final Paint paint_clear = new Paint();
	private final LyricDrawController drawController = new LyricDrawController();
	private boolean isSurfaceCreated;
	/**
	 * Set when a redraw is asked for with no texture; at most one pending redraw is kept, however
	 * many updates arrive.
	 */
	private boolean drawFlag;
	private float scale = 1;

	public LyricTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LyricTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LyricTextureView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setSurfaceTextureListener(this);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setOpaque(false);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
		paint_clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	/**
	 * Synchronized, so calls from different threads lock, draw and post one frame at a time;
	 * nothing is drawn unless preDraw agrees.
	 */
	private synchronized void drawText() {
		if (isSurfaceCreated) {
			if (drawController.preDraw(this)) {
				Canvas c = lockCanvas();
				if (c != null) {
					c.drawPaint(paint_clear);
					drawController.draw(this, c);
				}
				// Unlocks only a canvas that was locked, while the texture exists.
				if (c != null && isSurfaceCreated) {
					unlockCanvasAndPost(c);
				}
			}
		} else {
			drawFlag = true;
		}
	}

	@Override
	public void setCurrentTime(long time) {
		if (drawController.setCurrentTime(time)) {
			drawText();
		}
	}

	@Override
	public void setSentence(Sentence sentence) {
		if (drawController.setSentence(sentence)) {
			drawText();
		}
	}

	@Override
	public void setLyricSize(int lyricSize) {
		if (drawController.setLyricSize(lyricSize)) {
			drawText();
		}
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

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		isSurfaceCreated = true;
			//再画一次
		if (drawFlag) {
			drawFlag = false;
			drawText();
		}
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,int height) {
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		isSurfaceCreated = false;
		// Returning false tells TextureView not to release the SurfaceTexture after this callback.
		return false;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	@Override
	public void setScale(float scale) {
		// The posted runnable reads the field when it runs, so several quick changes all end on
		// the latest scale.
		if (this.scale != scale) {
			this.scale = scale;
			post(new Runnable() {
				@Override
				public void run() {
					LyricTextureView.this.setScaleX(LyricTextureView.this.scale);
					LyricTextureView.this.setScaleY(LyricTextureView.this.scale);
				}
			});
		}
	}


	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public LyricDrawController getDrawController() {
		return drawController;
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

	/**
	 * Has no effect for this view.
	 */
	@Override
	public void setDrawOnTop(boolean onTop) {
	}
}
