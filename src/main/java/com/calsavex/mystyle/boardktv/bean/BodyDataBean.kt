/*
 * Immutable record of five required strings, with no defaults or Gson annotations.
 */
package com.calsavex.mystyle.boardktv.bean

data class BodyDataBean(
    val adId: String,
    val name: String,
    val interactiveMode: String,
    val content: String,
    val interactiveUrl: String
)
