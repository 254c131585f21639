package com.calsavex.mystyle.boardktv.widget.ksong.manager

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.widget.ksong.manager.bean.KSongMediaPlayManagerEvent
import com.calsavex.mystyle.ukids.extension.mPublish
import com.lorvalio.ysmplayer.FlyMediaStatusMessage
import com.lorvalio.ysmplayer.IFlyMediaPlayerCallback
import com.lorvalio.ysmplayer.player.FlyAudioFileDecoder
import com.lorvalio.ysmplayer.player.FlyAudioPlayer
import com.lorvalio.ysmplayer.player.IFlyMediaDataProvider
import io.reactivex.disposables.Disposable

/**
 * Plays one song through one FlyAudioPlayer fed by two FlyAudioFileDecoders: index 0 the
 * accompaniment (localUrl), index 1 the original (localOriginalPath, when the song has one). Both
 * are read in step, so switching which one is heard keeps the position. A song stops on
 * KSongMediaPlayManagerEvent type 4 from mPublish (the karaoke screen was left). The listener is
 * called on the main thread.
 */
class KSongMediaPlayManager(private val listener: OnPlayListener) {

    interface OnPlayListener {
        /** The song is heard; its duration and position are known from here. */
        fun onPlayStart()

        /** The heard track played to its end. */
        fun onPlayComplete()
    }

    private var song: Song? = null
    private var stopOnLeave: Disposable? = null

    /** Volume in percent, applied to the samples. */
    @Volatile
    var volume = 100

    /** Starts the song's accompaniment (after stopping any song); false when it can't be opened. */
    fun play(music: MusicBean): Boolean {
        stop()
        val accompany = FlyAudioFileDecoder(0)
        if (!accompany.prepare(music.localUrl)) {
            return false
        }
        val original = FlyAudioFileDecoder(1).takeIf { music.localOriginalPath.isNotEmpty() && it.prepare(music.localOriginalPath) }
        song = Song(listOfNotNull(accompany, original)).apply { start() }
        stopOnLeave = mPublish.ofType(KSongMediaPlayManagerEvent::class.java)
                .filter { it.type == 4 }
                .subscribe { stop() }
        return true
    }

    fun stop() {
        stopOnLeave?.dispose()
        stopOnLeave = null
        song?.stop()
        song = null
    }

    fun pause() {
        song?.paused = true
    }

    fun resume() {
        song?.paused = false
    }

    val isPlaying: Boolean
        get() = song?.paused == false

    val hasOriginal: Boolean
        get() = (song?.decoders?.size ?: 0) > 1

    /** True while the original is heard; set to switch, which a song without one ignores. */
    var isOriginal: Boolean
        get() = song?.track == 1
        set(value) {
            song?.let { it.track = if (value && it.decoders.size > 1) 1 else 0 }
        }

    fun seekTo(ms: Int) {
        song?.decoders?.forEach { it.seekTo(ms.toLong()) }
    }

    /** The position of the heard track in ms. */
    val currentPosition: Int
        get() = song?.let { it.decoders[it.track].audioTimestamp.toInt() } ?: 0

    /** The accompaniment's duration in ms. */
    val duration: Int
        get() = song?.decoders?.get(0)?.fileDuration?.toInt() ?: 0

    private inner class Song(val decoders: List<FlyAudioFileDecoder>) : IFlyMediaDataProvider, IFlyMediaPlayerCallback {
        @Volatile
        var track = 0
        /** Until the player has its track, a pause only holds back the data. */
        @Volatile
        var paused = false
            set(value) {
                field = value
                if (playerStarted) {
                    if (value) player.pause() else player.resume()
                }
            }
        @Volatile
        private var stopped = false
        @Volatile
        private var ended = false
        private var playerStarted = false
        private var ready = 0
        private var spare = ByteArray(0)
        private val player = FlyAudioPlayer(Handler(Looper.getMainLooper(), ::onPlayerStatus), this)

        fun start() {
            player.initPlayer(44100, 2)
            decoders.forEach {
                it.setPlayerListener(this)
                it.start()
            }
        }

        @Synchronized
        fun stop() {
            stopped = true
            player.stopPlay()
            decoders.forEach { it.stop() }
        }

        /** The player starts once every decoder has data ready, so they are read in step from the start. */
        @Synchronized
        override fun playerStart(index: Int) {
            if (++ready == decoders.size && !stopped) {
                player.startPlay()
            }
        }

        /** The heard track ended (a stop of the other one, or by stop(), is not an end). */
        override fun playerStop(index: Int) {
            if (index == track && !stopped) {
                ended = true
                player.stopPlay()
                decoders.forEach { it.stop() }
            }
        }

        /** The player reports 1 when its track is made and 2 once it is released. */
        private fun onPlayerStatus(msg: Message): Boolean {
            when ((msg.obj as FlyMediaStatusMessage).messageType) {
                1 -> {
                    playerStarted = true
                    if (paused) player.pause()
                    if (!stopped) listener.onPlayStart()
                }
                2 -> if (ended && !stopped) listener.onPlayComplete()
            }
            return true
        }

        override fun getAudioData(size: Int): ByteArray? {
            if (paused) {
                return null
            }
            val heard = decoders[track]
            val data = ByteArray(size)
            val read = heard.getAudioData(data, 0, size)
            if (read <= 0) {
                return null
            }
            if (spare.size < read) {
                spare = ByteArray(read)
            }
            decoders.forEach { if (it !== heard) it.getAudioData(spare, 0, read) }
            val volume = volume
            if (volume < 100) {
                for (i in 0 until read - 1 step 2) {
                    val sample = ((data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)) * volume / 100
                    data[i] = sample.toByte()
                    data[i + 1] = (sample shr 8).toByte()
                }
            }
            return if (read == size) data else data.copyOf(read)
        }
    }
}
