package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson model of one song entry. The JSON keys "320filesize", "320hash" and "320privilege" start
 * with a digit, so they cannot be Kotlin property names and are read into filesize320, hash320 and
 * privilege320. Because every parameter has a default, a key missing from the JSON keeps that
 * default (empty string, 0 or a fresh TransParam). An explicit JSON null is still set by
 * reflection, so these non-null types can hold null at runtime.
 */
data class Info(
    @SerializedName("addtime")
    var addtime: String = "",
    @SerializedName("album_audio_id")
    var albumAudioId: Int = 0,
    @SerializedName("album_id")
    var albumId: String = "",
    @SerializedName("audio_id")
    var audioId: Int = 0,
    @SerializedName("bitrate")
    var bitrate: Int = 0,
    @SerializedName("duration")
    var duration: Int = 0,
    @SerializedName("extname")
    var extname: String = "",
    @SerializedName("fail_process")
    var failProcess: Int = 0,
    @SerializedName("fail_process_320")
    var failProcess320: Int = 0,
    @SerializedName("fail_process_sq")
    var failProcessSq: Int = 0,
    @SerializedName("feetype")
    var feetype: Int = 0,
    @SerializedName("filename")
    var filename: String = "",
    @SerializedName("filesize")
    var filesize: Int = 0,
    @SerializedName("320filesize")
    var filesize320: Int = 0,
    @SerializedName("first")
    var first: Int = 0,
    @SerializedName("has_accompany")
    var hasAccompany: Int = 0,
    @SerializedName("hash")
    var hash: String = "",
    @SerializedName("320hash")
    var hash320: String = "",
    @SerializedName("inlist")
    var inlist: Int = 0,
    @SerializedName("isfirst")
    var isfirst: Int = 0,
    @SerializedName("issue")
    var issue: Int = 0,
    @SerializedName("m4afilesize")
    var m4afilesize: Int = 0,
    @SerializedName("mvhash")
    var mvhash: String = "",
    @SerializedName("old_cpy")
    var oldCpy: Int = 0,
    @SerializedName("pay_type")
    var payType: Int = 0,
    @SerializedName("pay_type_320")
    var payType320: Int = 0,
    @SerializedName("pay_type_sq")
    var payTypeSq: Int = 0,
    @SerializedName("pkg_price")
    var pkgPrice: Int = 0,
    @SerializedName("pkg_price_320")
    var pkgPrice320: Int = 0,
    @SerializedName("pkg_price_sq")
    var pkgPriceSq: Int = 0,
    @SerializedName("price")
    var price: Int = 0,
    @SerializedName("price_320")
    var price320: Int = 0,
    @SerializedName("price_sq")
    var priceSq: Int = 0,
    @SerializedName("privilege")
    var privilege: Int = 0,
    @SerializedName("320privilege")
    var privilege320: Int = 0,
    @SerializedName("recommend_reason")
    var recommendReason: String = "",
    @SerializedName("remark")
    var remark: String = "",
    @SerializedName("rp_publish")
    var rpPublish: Int = 0,
    @SerializedName("rp_type")
    var rpType: String = "",
    @SerializedName("sqfilesize")
    var sqfilesize: Int = 0,
    @SerializedName("sqhash")
    var sqhash: String = "",
    @SerializedName("sqprivilege")
    var sqprivilege: Int = 0,
    @SerializedName("topic_url")
    var topicUrl: String = "",
    @SerializedName("topic_url_320")
    var topicUrl320: String = "",
    @SerializedName("topic_url_sq")
    var topicUrlSq: String = "",
    @SerializedName("trans_param")
    var transParam: TransParam = TransParam()
)
