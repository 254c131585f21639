/*
 * A progress bar that forwards every change, drag start and drag end to one OnMusicListener.
 * mTracking is set between onStartTrackingTouch and onStopTrackingTouch, and onDraw reads it.
 * While it is set, each change invalidates the view, so onDraw redraws the listener's time text
 * above the moving thumb.
 */
package com.calsavex.mystyle.boardktv.widget.seekbar.music

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import com.obtazo.library.util.DipUtil

/**
 * The song's progress bar. While it is dragged it shows the time its listener gives above the
 * thumb, and it tells the listener when a drag starts and ends.
 */
class MusicSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.seekBarStyle) :
        AppCompatSeekBar(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {

    interface OnMusicListener {
        fun getTimeText(): String

        fun getLrcText(): String?

        fun onTrackingTouchStart(seekBar: MusicSeekBar?)

        fun onTrackingTouchFinish(seekBar: MusicSeekBar?)

        fun onProgressChanged(seekBar: MusicSeekBar?)
    }

    private var mOnMusicListener: OnMusicListener? = null
    /**
     * This is true only during a touch drag. It decides whether the time label is drawn.
     */
    private var mTracking = false
    private val mTimePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = DipUtil.getFloatDip(14f)
    }

    init {
        setOnSeekBarChangeListener(this)
    }

    fun setOnMusicListener(listener: OnMusicListener) {
        mOnMusicListener = listener
    }

    fun setThumbColor(color: Int) {
        // The thumb and the filled track get the same color.
        thumbTintList = ColorStateList.valueOf(color)
        progressTintList = ColorStateList.valueOf(color)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The listener hears every change, whether from the user or from code. Redraws happen only
        // while dragging.
        mOnMusicListener?.onProgressChanged(this)
        if (mTracking) invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mTracking = true
        mOnMusicListener?.onTrackingTouchStart(this)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        mTracking = false
        mOnMusicListener?.onTrackingTouchFinish(this)
        // A redraw after the drag ends removes the time label.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val listener = mOnMusicListener
        // The max > 0 check keeps the position division from dividing by zero.
        if (mTracking && listener != null && max > 0) {
            // The thumb centre comes from integer math, multiplying before dividing. For example,
            // paddingLeft 10, width 220, paddingRight 10, progress 50 and max 100 give 10 +
            // 200*50/100 = 110.
            val x = paddingLeft + (width - paddingLeft - paddingRight) * progress / max
            // Using textSize as the y value puts the text baseline one text height below the top
            // edge.
            canvas.drawText(listener.getTimeText(), x.toFloat(), mTimePaint.textSize, mTimePaint)
        }
    }
}
