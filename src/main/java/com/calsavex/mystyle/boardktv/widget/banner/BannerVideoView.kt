/*
 * A FrameLayout stacks a cover image over a VideoView. The setters only store state, and start()
 * reads that state to set the URI and play. The URI is loaded once per cycle, tracked by uriSet;
 * resetUI(), also run on a player error, ends the cycle and shows the cover again. Player events
 * go on to videoPlayerListener, taps go through a GestureDetector to ViewClickCallBack, and the
 * back key is taken over only while full screen with onBack set.
 */
package com.calsavex.mystyle.boardktv.widget.banner

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.VideoView
import com.facebook.drawee.view.SimpleDraweeView
import com.calsavex.mystyle.boardktv.widget.textureview.bean.VideoSourceInfo
import com.calsavex.mystyle.boardktv.widget.textureview.view.VideoPlayerListener

/**
 * Video page of the banner on a VideoView, with the same calls as BannerTexttureView. The cover
 * image shows until the video is prepared; start() plays only after isCanAutoPlay(true).
 */
class BannerVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface ViewClickCallBack {
        fun oneClick()
        fun doubleClick()
    }

    /** Called on the back key while the page is full screen. */
    var onBack: (() -> Unit)? = null

    private val videoView = VideoView(context)
    private val coverView = SimpleDraweeView(context)
    private var canAutoPlay = false
    private var isFullScreen = false
    private var viewClickCallBack: ViewClickCallBack? = null
    private var videoData: VideoSourceInfo? = null
    private var videoPlayerListener: VideoPlayerListener? = null
    private var uriSet = false

    /**
     * onDown returns true so the detector receives the rest of the gesture. Single taps are
     * reported only once the double-tap timeout passes, so a double tap calls doubleClick alone
     * and never also oneClick.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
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
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Added after the video, so the cover is drawn over it until prepared hides it.
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setOnPreparedListener {
            coverView.visibility = GONE
            videoPlayerListener?.onPrepared(it)
        }
        videoView.setOnCompletionListener { videoPlayerListener?.onCompletion(it) }
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog or go on to the completion listener.
        videoView.setOnErrorListener { mp, what, extra ->
            resetUI()
            videoPlayerListener?.onError(mp, what, extra)
            true
        }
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

    fun start() {
        if (!canAutoPlay) return
        // The URI is set only once per cycle, so a second start() after a pause only resumes. For
        // example, start, pause, start parses the URL once; after resetUI() it is parsed again.
        if (!uriSet) {
            // With no data or a null url, nothing plays and uriSet stays false, so a later start()
            // tries again.
            val url = videoData?.url?.toString() ?: return
            videoView.setVideoURI(Uri.parse(url))
            uriSet = true
        }
        videoView.start()
    }

    /** Stops playback and shows the cover again. */
    fun resetUI() {
        videoView.stopPlayback()
        // Cleared so the next start() loads the URI into the stopped VideoView again.
        uriSet = false
        coverView.visibility = VISIBLE
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The non-short-circuit or makes super also see every event, even one the detector
        // consumed.
        return gestureDetector.onTouchEvent(event) or super.onTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val back = onBack
        // The local copy lets the nullable onBack be checked and called without a race. Both down
        // and up are consumed, so neither reaches another view, and the callback runs once, on the
        // up.
        if (isFullScreen && back != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) back()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
