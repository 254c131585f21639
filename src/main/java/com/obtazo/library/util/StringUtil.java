/*
 * Treats null and whitespace-only strings, such as "  ", as empty.
 */
package com.obtazo.library.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
