/*
 * Converts dp to pixels and reports the screen size in pixels, using the application's display
 * metrics.
 */
package com.obtazo.library.util;

import android.util.DisplayMetrics;

import com.obtazo.library.abs.AbsApplication;

/**
 * dp与屏幕尺寸
 */
public final class DipUtil {

	private DipUtil() {
	}

	private static DisplayMetrics metrics() {
		return AbsApplication.getInstance().getResources().getDisplayMetrics();
	}

	public static int getIntDip(float dp) {
		// Adding 0.5 rounds to nearest: at density 2.0, 10.3 dp gives (int) 21.1 = 21.
		return (int) (dp * metrics().density + 0.5f);
	}

	public static float getFloatDip(float dp) {
		return dp * metrics().density;
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}
}
