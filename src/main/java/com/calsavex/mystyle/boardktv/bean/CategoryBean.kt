/*
 * Gson-mapped category record in which every field is mutable and has an empty, zero or false
 * default.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

/**
 * isSelect is mapped from JSON like the other fields, and it is false when not set.
 */
data class CategoryBean(
    @SerializedName("appId")
    var appId: Int = 0,
    @SerializedName("code")
    var code: String = "",
    @SerializedName("createdDate")
    var createdDate: String = "",
    @SerializedName("name")
    var name: String = "",
    @SerializedName("uid")
    var uid: String = "",
    @SerializedName("updatedDate")
    var updatedDate: String = "",
    @SerializedName("backImg")
    var backImg: String = "",
    @SerializedName("isSelect")
    var isSelect: Boolean = false
)
