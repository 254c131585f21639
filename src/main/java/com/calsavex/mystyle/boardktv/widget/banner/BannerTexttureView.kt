/*
 * Plays a banner video inside a FrameLayout with a TextureView underneath and a cover image on
 * top. start() creates a MediaPlayer, prepares it asynchronously, and hides the cover once it is
 * prepared. The surface is handed to the player at creation time, or later in
 * onSurfaceTextureAvailable when it appears afterwards. resetUI releases the player and shows the
 * cover, and an error takes the same path. A GestureDetector turns taps into one-click and
 * double-click callbacks. In full screen with onBack set, the back key calls onBack.
 */
package com.calsavex.mystyle.boardktv.widget.banner

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.calsavex.mystyle.boardktv.widget.textureview.bean.VideoSourceInfo
import com.calsavex.mystyle.boardktv.widget.textureview.view.VideoPlayerListener

/**
 * Video page of the banner drawn on a TextureView. The cover image shows until the video is
 * prepared; start() plays only after isCanAutoPlay(true). The player is made on start, and gets
 * the surface whenever the TextureView has one.
 */
class BannerTexttureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    /**
     * oneClick fires only after the detector confirms there is no second tap.
     */
    interface ViewClickCallBack {
        fun oneClick()
        fun doubleClick()
    }

    /** Called on the back key while the page is full screen. */
    var onBack: (() -> Unit)? = null

    private val textureView = TextureView(context)
    private val coverView = SimpleDraweeView(context)
    private var canAutoPlay = false
    private var isFullScreen = false
    private var viewClickCallBack: ViewClickCallBack? = null
    private var videoData: VideoSourceInfo? = null
    private var videoPlayerListener: VideoPlayerListener? = null
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var surface: Surface? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Accepting the down event lets the detector receive the rest of the gesture.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            viewClickCallBack?.oneClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            viewClickCallBack?.doubleClick()
            return true
        }
    })

    init {
        textureView.surfaceTextureListener = this
        // The cover is added after the texture view, so it draws on top until the video is
        // prepared.
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun isCanAutoPlay(canAutoPlay: Boolean) {
        this.canAutoPlay = canAutoPlay
    }

    fun setIsFullScreen(isFullScreen: Boolean) {
        this.isFullScreen = isFullScreen
    }

    fun setCoverImg(coverImg: String) {
        coverView.setImageURI(coverImg)
    }

    fun setViewClickCallBack(viewClickCallBack: ViewClickCallBack) {
        this.viewClickCallBack = viewClickCallBack
    }

    fun setVideoData(videoData: VideoSourceInfo) {
        this.videoData = videoData
    }

    fun setVideoPlayerListener(videoPlayerListener: VideoPlayerListener) {
        this.videoPlayerListener = videoPlayerListener
    }

    /**
     * Plays the video: resumes (or, after completion, replays) a prepared player, leaves one that
     * is still preparing, else makes a new one.
     */
    fun start() {
        // Nothing plays until isCanAutoPlay(true) has been called.
        if (!canAutoPlay) return
        val player = mediaPlayer
        if (player != null) {
            if (prepared && !player.isPlaying) player.start()
            return
        }
        // Without a URL, start returns without creating a player.
        val url = videoData?.url?.toString() ?: return
        val newPlayer = MediaPlayer()
        // The field is set before preparing, so a second start while preparing finds this player
        // and makes no other.
        mediaPlayer = newPlayer
        newPlayer.setOnPreparedListener {
            prepared = true
            // The cover hides only on prepare, so a failing video keeps showing its image.
            coverView.visibility = GONE
            it.start()
            videoPlayerListener?.onPrepared(it)
        }
        newPlayer.setOnCompletionListener { videoPlayerListener?.onCompletion(it) }
        newPlayer.setOnErrorListener { mp, what, extra ->
            resetUI()
            videoPlayerListener?.onError(mp, what, extra)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            newPlayer.setDataSource(url)
            // When there is no surface yet, onSurfaceTextureAvailable attaches one later.
            surface?.let { newPlayer.setSurface(it) }
            newPlayer.prepareAsync()
        } catch (e: Exception) {
            // Failures in setDataSource or prepareAsync take the same path as errors reported by
            // the player.
            resetUI()
            videoPlayerListener?.onError(newPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    /** Releases the player and shows the cover again. */
    fun resetUI() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
        coverView.visibility = VISIBLE
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // The surface is kept in a field, so a player created later also gets it.
        surface = Surface(surfaceTexture).also { mediaPlayer?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The player is detached from the surface before the surface is released.
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The non-short-circuit or runs both the detector and the base handler on every event.
        return gestureDetector.onTouchEvent(event) or super.onTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val back = onBack
        // In this case the back key is consumed on both down and up, and onBack runs only on up,
        // so it fires once per press.
        if (isFullScreen && back != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) back()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
