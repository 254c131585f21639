/*
 * Identifies the box type by comparing Build.HARDWARE with a fixed hardware name, ignoring case.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.utils;

import android.os.Build;

/**
 * 盒子类型判断
 */
public class BoxTypeUtils {

	/**
	 * 全志H3盒子(硬件名 sun8i)
	 */
	public static boolean isH3Box() {
		return "sun8i".equalsIgnoreCase(Build.HARDWARE);
	}
}
