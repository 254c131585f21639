package com.calsavex.mystyle.boardktv.widget.textureview.bean

/**
 * Where a video's url points to.
 */
enum class VideoSource {
    HTTP
}
