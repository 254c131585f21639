/*
 * Passes a message to android.util.Log at debug, info or error level under the caller's tag.
 * String.valueOf turns a null message into the text "null".
 */
package com.calsavex.mystyle.boardktv.utils;

import android.util.Log;

/**
 * Tagged log of the app's older classes.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
