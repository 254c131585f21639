/*
 * Gson-mapped shop record with string appId, cover, name and uid plus an integer sort, all
 * mutable.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

/**
 * appId is a string here, while CategoryBean maps appId as an integer.
 */
data class ShopInfoBean(
    @SerializedName("appId")
    var appId: String = "",
    @SerializedName("cover")
    var cover: String = "",
    @SerializedName("name")
    var name: String = "",
    @SerializedName("sort")
    var sort: Int = 0,
    @SerializedName("uid")
    var uid: String = ""
)
