/*
 * Shows toasts by posting them to the main-thread handler, which is why any thread may call it.
 * Success messages show briefly and errors show longer.
 */
package com.obtazo.library.util;

import android.widget.Toast;

import com.obtazo.library.abs.AbsApplication;

/**
 * 提示, 可在任意线程调用
 */
public final class ToastUtil {

	private ToastUtil() {
	}

	public static void showOkToast(String message) {
		show(message, Toast.LENGTH_SHORT);
	}

	public static void showErrorToast(String message) {
		show(message, Toast.LENGTH_LONG);
	}

	private static void show(final String message, final int duration) {
		MainHandlerUtil.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AbsApplication.getInstance(), message, duration).show();
			}
		});
	}
}
