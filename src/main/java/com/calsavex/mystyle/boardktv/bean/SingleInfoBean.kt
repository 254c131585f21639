/*
 * Gson fills this class from one singer record in JSON, binding each property to the same-named
 * key and keeping the defaults for absent keys.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName
import com.obtazo.library.abs.AbsModel

import java.io.Serializable

/**
 * Serializable allows Java serialization of an instance; its own properties are all Strings and
 * Ints, which are serializable themselves.
 */
data class SingleInfoBean(
    @SerializedName("albumcount")
    var albumcount: Int = 0,

    @SerializedName("imgUrl")
    var imgUrl: String = "",

    @SerializedName("mvcount")
    var mvcount: Int = 0,

    @SerializedName("orderBy")
    var orderBy: Int = 0,

    @SerializedName("showOrder")
    var showOrder: Int = 0,

    @SerializedName("singerName")
    var singerName: String = "",

    @SerializedName("uid")
    var uid: String = ""
) : AbsModel(), Serializable
