package com.calsavex.mystyle.boardktv.widget.textureview.bean

/**
 * The video a player view plays: its url and the kind of source the url names.
 */
interface VideoSourceInfo {
    val url: Any?
    val videoSource: VideoSource
}
