/*
 * Manages one floating preview view held in a static field, shared by all callers.
 * createSmallWindow builds it once and adds it to the window manager. Later calls return the same
 * view until removeSmallWindow takes it off and clears the field, so the next create builds a new
 * one. getSupportPreSize opens a camera only long enough to read its preview sizes.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.utils.PInP.utils.BoxTypeUtils;

import java.util.List;

/**
 * 悬浮窗管理: 创建和移除录制预览的小窗口, 查询摄像头支持的预览尺寸
 */
public class SuspendWindowManager {
	public final static String TAG = "SuspendWindowManager";

	/**
	 * 小窗口的预览View, H3盒子上为SurfaceView, 其他为GLSurfaceView
	 */
	private static SurfaceView smallWindow;

	/**
	 * 创建小窗口, 已存在时返回已有的
	 */
	public static SurfaceView createSmallWindow(Context context) {
		if (smallWindow == null) {
			// The view and window manager use the application context, so the static view holds no
			// Activity.
			Context appContext = context.getApplicationContext();
			smallWindow = BoxTypeUtils.isH3Box() ? new SurfaceView(appContext) : new GLSurfaceView(appContext);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					appContext.getResources().getDimensionPixelSize(R.dimen.suspend_window_width),
					appContext.getResources().getDimensionPixelSize(R.dimen.suspend_window_height),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			// END | TOP puts the window in the top right corner on left-to-right layouts.
			params.gravity = Gravity.END | Gravity.TOP;
			getWindowManager(appContext).addView(smallWindow, params);
		}
		return smallWindow;
	}

	/**
	 * 移除小窗口
	 */
	public static void removeSmallWindow(Context context) {
		// Calling this a second time, or without a window, does nothing.
		if (smallWindow != null) {
			getWindowManager(context.getApplicationContext()).removeView(smallWindow);
			smallWindow = null;
		}
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 摄像头支持的预览尺寸, 格式为 "宽x高"; 没有该摄像头或无法打开时返回null
	 */
	public static String[] getSupportPreSize(int cameraId) {
		// An id outside 0 to getNumberOfCameras() - 1 returns null without opening anything.
		if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
			return null;
		}
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
			List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
			String[] result = new String[sizes.size()];
			for (int i = 0; i < result.length; i++) {
				// Each size becomes text such as "1280x720", in the order the camera reports them.
				result[i] = sizes.get(i).width + "x" + sizes.get(i).height;
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, "getSupportPreSize failed: " + e.getMessage());
			return null;
		} finally {
			if (camera != null) {
				// The camera is released in finally, so it is freed on success and on failure.
				camera.release();
			}
		}
	}
}
