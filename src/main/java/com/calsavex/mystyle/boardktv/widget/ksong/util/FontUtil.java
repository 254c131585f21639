package com.calsavex.mystyle.boardktv.widget.ksong.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface of the karaoke lyrics (bold, so the lines read from across the room), made once.
 */
public class FontUtil {

    private static FontUtil instance;

    private final Typeface typeFace;

    private FontUtil(Context context) {
        typeFace = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    }

    public static synchronized FontUtil getInstance(Context context) {
        if (instance == null) {
            instance = new FontUtil(context.getApplicationContext());
        }
        return instance;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }
}
