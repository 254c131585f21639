package com.calsavex.mystyle.boardktv.widget.download

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The karaoke screen's download overlay: shows the loading progress of the song's files.
 */
class DownLoadiView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
        AppCompatTextView(context, attrs, defStyleAttr) {

    fun setProgress(progress: String) {
        text = progress
    }
}
