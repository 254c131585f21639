/*
 * A volume bar whose LEFT/RIGHT key presses go to the onProgress callback, shown by showTongView
 * and hidden by hideView. showTongView saves the anchor view and focuses the bar. Back and focus
 * loss both end in hideView, which hands the focus back to the anchor before calling onHide.
 */
package com.calsavex.mystyle.boardktv.widget.seekbar

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * The volume bar (0..100) shown above the volume button: LEFT/RIGHT change it and each change
 * goes to [setOnProgress]; it hides on Back or when it loses the focus, giving the focus back to the button.
 */
class TongSeekBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.seekBarStyle) :
        AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var mOnProgress: ((Int) -> Unit)? = null
    private var mOnHide: (() -> Unit)? = null
    private var mAnchor: View? = null

    init {
        // The bar starts full at 100, and with keyProgressIncrement 5 it takes 20 presses to go
        // from 0 to 100.
        max = 100
        progress = 100
        isFocusable = true
        keyProgressIncrement = 5
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user changes are reported, so setting progress in code does not echo back
                // through the callback.
                if (fromUser) mOnProgress?.invoke(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) hideView() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideView()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun setOnProgress(onProgress: (Int) -> Unit) {
        mOnProgress = onProgress
    }

    fun setOnHide(onHide: () -> Unit) {
        mOnHide = onHide
    }

    fun showTongView(anchor: View?) {
        mAnchor = anchor
        visibility = View.VISIBLE
        // The bar must hold the focus for the D-pad keys to reach it.
        requestFocus()
    }

    fun hideView() {
        // Setting GONE makes the bar lose the focus, which calls hideView again through the focus
        // listener. This guard makes that second call return early, so the anchor and onHide run
        // once.
        if (visibility != View.VISIBLE) return
        visibility = View.GONE
        mAnchor?.requestFocus()
        mOnHide?.invoke()
    }
}
