package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName

/**
 * One advert of the banner list. linkType 3 is a video (attrs.playURL, cover attrs.backImg);
 * the others are images at fileUrl, shown for playTime seconds.
 */
data class AdvertisDataBean(
    @SerializedName("linkType")
    var linkType: Int = 0,
    @SerializedName("fileUrl")
    var fileUrl: String = "",
    @SerializedName("attrs")
    var attrs: Attrs = Attrs(),
    @SerializedName("playTime")
    var playTime: Int = 0
)
