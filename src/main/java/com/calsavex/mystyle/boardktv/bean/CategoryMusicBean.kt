/*
 * Gson-mapped wrapper holding an Info list plus integer timestamp and total, defaulting to an
 * empty list and zeros.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

data class CategoryMusicBean(
    @SerializedName("info")
    var info: List<Info> = listOf(),
    @SerializedName("timestamp")
    var timestamp: Int = 0,
    @SerializedName("total")
    var total: Int = 0
)
