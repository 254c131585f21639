/*
 * Receives a MediaPlayer's prepared, completion and error events, each with the player.
 */
package com.calsavex.mystyle.boardktv.widget.textureview.view

import android.media.MediaPlayer

interface VideoPlayerListener {
    fun onCompletion(mediaPlayer: MediaPlayer?)
    fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int)
    fun onPrepared(mediaPlayer: MediaPlayer?)
}
