/*
 * Runs as a foreground service that shows the floating preview and records into it. onCreate goes
 * to the foreground, creates or reuses the small window, and sets up a
 * SuspendWindowRecorderController with the bitrate and frame rate constants. Mixing and playing
 * start only when the recorder view initialises. onDestroy destroys the recorder before removing
 * the window. The engine callbacks only log.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceView;

import com.calsavex.mystyle.boardktv.application.MApplication;
import com.calsavex.mystyle.boardktv.utils.PInP.manager.SuspendWindowManager;
import com.calsavex.mystyle.boardktv.utils.PInP.manager.SuspendWindowRecorderController;
import com.lorvalio.ysmplayer.IFlyMediaCallback2;

/**
 * 悬浮窗录制服务: 前台运行, 显示录制预览的小窗口并启动录制引擎, 销毁时结束录制
 */
public class SuspendWindowService extends Service implements IFlyMediaCallback2 {
	public final static String TAG = "SuspendWindowService";

	/**
	 * 录制码率和帧率
	 */
	private static final int BAND_WIDTH = 600 * 1000;
	private static final int FPS = 15;

	private SuspendWindowRecorderController recorderController;

	@Override
	public void onCreate() {
		super.onCreate();
		MApplication.startNotificationForeground(this);
		SurfaceView view = SuspendWindowManager.createSmallWindow(this);
		// The service is both the context and the engine callback.
		recorderController = new SuspendWindowRecorderController(this, view, this);
		recorderController.setBandWidth(BAND_WIDTH);
		recorderController.setFps(FPS);
		// initRecorderView releases any earlier recorder and mixer, so the mixer comes after it
		if (recorderController.initRecorderView()) {
			// If initRecorderView returns false, neither mixing nor playing starts, but the window
			// stays up until the service is destroyed.
			recorderController.initAudioMixer();
			recorderController.startPlay();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service after it is killed, which runs onCreate
		// again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}

	@Override
	public void onDestroy() {
		if (recorderController != null) {
			// The recorder is destroyed before the window it was given is removed.
			recorderController.destroy();
			recorderController = null;
		}
		SuspendWindowManager.removeSmallWindow(this);
		super.onDestroy();
	}

	@Override
	public void engineReady() {
		Log.i(TAG, "engineReady");
	}

	@Override
	public void publishStart() {
		Log.i(TAG, "publishStart");
	}

	@Override
	public void publishStop() {
		Log.i(TAG, "publishStop");
	}

	@Override
	public void publishError(int errorCode, String message) {
		Log.e(TAG, "publishError: " + errorCode + " " + message);
	}
}
