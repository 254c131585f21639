package com.calsavex.mystyle.boardktv.utils.kugou

import com.calsavex.mystyle.boardktv.utils.Util

/**
 * Times of the songs.
 */
object MediaUtil {

    /** A time in milliseconds as the player shows it, e.g. 83000 as "01:23". */
    @JvmStatic
    fun parseTimeToString(time: Int): String = Util.formatSeconds2(time / 1000L)
}
