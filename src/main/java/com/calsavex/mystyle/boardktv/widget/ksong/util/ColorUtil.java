package com.calsavex.mystyle.boardktv.widget.ksong.util;

import android.graphics.Color;

/**
 * Colours written as text ("#RRGGBB" or "#AARRGGBB").
 */
public class ColorUtil {

    /** The colour of the text; white when it is no colour. */
    public static int parserColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }
}
