package com.calsavex.mystyle.boardktv.widget.textview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text that scrolls (marquee) while [setFocus] says so, without taking the D-pad focus.
 */
class MarqueeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
        AppCompatTextView(context, attrs, defStyleAttr) {

    private var mFocus = false

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
    }

    fun setFocus(focus: Boolean) {
        mFocus = focus
        isSelected = focus
    }

    override fun isFocused(): Boolean = mFocus || super.isFocused()
}
