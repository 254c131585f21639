package com.calsavex.mystyle.boardktv.widget.ksong;

/**
 * The karaoke lyric settings: the colours the sung part of a lyric can take, and which one is
 * chosen.
 */
public class HPApplication {

    private static final String[] LRC_COLOR_STR = {"#F8E71C", "#FE4C4C", "#33CCFF", "#7ED321", "#FF9500"};

    private static int lrcColorIndex = 0;

    public static String[] getLrcColorStr() {
        return LRC_COLOR_STR;
    }

    public static int getLrcColorIndex() {
        return lrcColorIndex;
    }
}
