package com.calsavex.mystyle.boardktv.rongyun.event

import com.calsavex.mystyle.boardktv.bean.MusicBean

/**
 * A command from the phone, published on mPublish: [cmd] is the command type, [data] the song it
 * is about.
 */
data class CommandEvent(val cmd: String, val data: MusicBean?)
