package com.calsavex.mystyle.boardktv.utils;

import com.obtazo.library.util.DigestUtil;

/**
 * MD5 of a text as hex, the key of the app's cache and file names.
 */
public class MD5Util {

    public static String MD5(String text) {
        return DigestUtil.getMD5Str(text);
    }
}
