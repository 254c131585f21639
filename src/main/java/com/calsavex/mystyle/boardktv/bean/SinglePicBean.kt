package com.calsavex.mystyle.boardktv.bean

import java.io.Serializable

/**
 * A singer's picture shown on the karaoke screen: [downUrl] is where it was downloaded from (one
 * stored row per URL) and [filePath] the local file.
 */
data class SinglePicBean(
    var singer: String = "",
    var downUrl: String = "",
    var filePath: String = ""
) : Serializable
