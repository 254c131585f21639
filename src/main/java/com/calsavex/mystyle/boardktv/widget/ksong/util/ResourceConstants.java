package com.calsavex.mystyle.boardktv.widget.ksong.util;

/**
 * The karaoke cache folders, below the "BoxKtv" root under the app's files folder.
 */
public class ResourceConstants {

    public static final String PATH_ROOT = "BoxKtv";

    /** accompaniment and original audio */
    public static final String PATH_AUDIO = PATH_ROOT + "/audio";

    /** lyric files */
    public static final String PATH_LYRICS = PATH_ROOT + "/lyrics";

    /** one folder of pictures per singer */
    public static final String PATH_SINGER = PATH_ROOT + "/singer";
}
