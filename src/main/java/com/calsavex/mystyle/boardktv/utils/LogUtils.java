package com.calsavex.mystyle.boardktv.utils;

import android.util.Log;

/**
 * The app's log: messages without a tag go under the app's own tag.
 */
public class LogUtils {

    private static final String TAG = "BoardKtv";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, Object... msg) {
        Log.i(tag, java.util.Arrays.toString(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
