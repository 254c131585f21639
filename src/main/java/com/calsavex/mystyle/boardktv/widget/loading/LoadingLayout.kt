package com.calsavex.mystyle.boardktv.widget.loading

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.calsavex.mystyle.boardktv.R

/**
 * The loading state of a page, laid over its content: [STATUS_SUCCESS] hides itself, [STATUS_LOADING]
 * shows a progress, and the empty, error and no-network states show their text and a button that
 * is handed to the [OnPageButtonClickListener].
 */
class LoadingLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnPageButtonClickListener {
        /** the page button was pressed while the layout showed [state] */
        fun onClick(state: Int)

        /** a page with a button is shown */
        fun onShowView(mBtnExtra: View?)
    }

    private val progress = ProgressBar(context)
    private val text = TextView(context)
    private val button = Button(context)
    private var listener: OnPageButtonClickListener? = null

    var status: Int = STATUS_SUCCESS
        set(value) {
            field = value
            showStatus()
        }

    init {
        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER
        page.addView(progress)
        page.addView(text)
        button.setText(R.string.loading_retry)
        button.setOnClickListener { listener?.onClick(status) }
        page.addView(button)
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        showStatus()
    }

    fun setPageButtonClick(listener: OnPageButtonClickListener?) {
        this.listener = listener
    }

    private fun showStatus() {
        visibility = if (status == STATUS_SUCCESS) View.GONE else View.VISIBLE
        progress.visibility = if (status == STATUS_LOADING) View.VISIBLE else View.GONE
        val message = when (status) {
            STATUS_EMPTY -> R.string.loading_empty
            STATUS_ERROR -> R.string.loading_error
            STATUS_NO_NETWORK -> R.string.loading_no_network
            else -> 0
        }
        text.visibility = if (message != 0) View.VISIBLE else View.GONE
        button.visibility = text.visibility
        if (message != 0) {
            text.setText(message)
            button.requestFocus()
            listener?.onShowView(button)
        }
    }

    companion object {
        const val STATUS_SUCCESS = 0
        const val STATUS_EMPTY = 1
        const val STATUS_ERROR = 2
        const val STATUS_NO_NETWORK = 3
        const val STATUS_LOADING = 4
    }
}
