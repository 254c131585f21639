/*
 * Gson fills these Int fields from JSON, each staying 0 when its key is absent.
 */
package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName strings map snake_case JSON keys onto camelCase properties, so renaming a
 * property leaves parsing unchanged.
 */
data class TransParam(
    @SerializedName("cid")
    var cid: Int = 0,

    @SerializedName("display")
    var display: Int = 0,

    @SerializedName("display_rate")
    var displayRate: Int = 0,

    @SerializedName("musicpack_advance")
    var musicpackAdvance: Int = 0,

    @SerializedName("pay_block_tpl")
    var payBlockTpl: Int = 0
)
