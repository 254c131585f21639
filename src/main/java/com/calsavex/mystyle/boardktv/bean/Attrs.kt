/*
 * Gson-mapped pair of strings, backImg and playURL, both defaulting to empty.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

data class Attrs(
    @SerializedName("backImg")
    var backImg: String = "",
    @SerializedName("playURL")
    var playURL: String = ""
)
