package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One advert of the karaoke screen: the picture at [fileUrl], shown in turn with the others.
 */
data class AdvertBean(
    @SerializedName("fileUrl")
    var fileUrl: String = ""
) : Serializable
