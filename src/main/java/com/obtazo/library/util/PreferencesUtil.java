/*
 * Reads and writes strings in the application's default SharedPreferences, reached through
 * AbsApplication.getInstance.
 */
package com.obtazo.library.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtazo.library.abs.AbsApplication;

/**
 * 应用默认配置的读写
 */
public final class PreferencesUtil {

	private PreferencesUtil() {
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AbsApplication.getInstance());
	}

	/**
	 * @return 未设置时为null
	 */
	public static String readString(String key) {
		return readString(key, null);
	}

	public static String readString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static void writeString(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// readString right after this sees the new value.
		getPreferences().edit().putString(key, value).apply();
	}
}
