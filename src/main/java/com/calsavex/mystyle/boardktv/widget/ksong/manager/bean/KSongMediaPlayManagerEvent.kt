package com.calsavex.mystyle.boardktv.widget.ksong.manager.bean

/**
 * An event for the karaoke media manager, published on mPublish: [type] 4 stops the playing
 * (the karaoke screen was left); [data] and [extra] carry what a type needs.
 */
data class KSongMediaPlayManagerEvent(val type: Int, val data: Any?, val extra: Any?)
