/*
 * Gson fills this class from JSON shop data, binding each property to the key of the same name;
 * because every parameter has a default, properties whose keys are absent keep those defaults.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

data class ShopQrInfoBean(
    @SerializedName("appId")
    var appId: String = "",

    @SerializedName("customerImg")
    var customerImg: String = "",

    @SerializedName("name")
    var name: String = "",

    @SerializedName("shopImg")
    var shopImg: String = "",

    @SerializedName("showOrder")
    var showOrder: Int = 0,

    @SerializedName("sort")
    var sort: Int = 0,

    @SerializedName("uid")
    var uid: String = ""
)
