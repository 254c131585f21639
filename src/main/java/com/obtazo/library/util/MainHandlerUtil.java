/*
 * Shares one Handler bound to the main looper, so code on any thread can run work on the UI
 * thread, either now or after a delay.
 */
package com.obtazo.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler
 */
public final class MainHandlerUtil {

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private MainHandlerUtil() {
	}

	public static Handler getHandler() {
		return HANDLER;
	}

	public static void post(Runnable runnable) {
		HANDLER.post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		HANDLER.postDelayed(runnable, delayMillis);
	}
}
