/*
 * Shows mStr in the hint layout. setStr must come before show: it cancels any pending close, then
 * stores the text and whether to run the timed task. With the task on, show posts mTask for
 * TASK_TIME, 5000 ms. endTask then closes the dialog and calls onTaskEnd.
 */
package com.calsavex.mystyle.boardktv.dialog

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.calsavex.mystyle.boardktv.R
import com.obtazo.library.abs.AbsDialog
import com.obtazo.library.util.MainHandlerUtil

/**
 * The karaoke screen's hint. Shown with a task, it closes itself after a few seconds (or on OK) and
 * runs [onTaskEnd]; cancleTask drops the task and closes it.
 */
class KSongErrorDialog(context: Context, private val onTaskEnd: () -> Unit) : AbsDialog(context, R.style.transparent_dialog) {

    private var mStr = ""
    private var mStartTask = false
    private val mTask = Runnable { endTask() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ksong_hint)
        findViewById<Button>(R.id.btnHintSure).setOnClickListener {
            // Without a task, OK only dismisses and onTaskEnd is not called.
            if (mStartTask) endTask() else dismiss()
        }
    }

    fun setStr(str: String, isStartTask: Boolean) {
        cancleTask()
        mStr = str
        mStartTask = isStartTask
    }

    override fun show() {
        super.show()
        // The text is set after super.show, so the layout from onCreate already exists.
        findViewById<TextView>(R.id.tvHint)?.text = mStr
        findViewById<Button>(R.id.btnHintSure)?.requestFocus()
        if (mStartTask) {
            MainHandlerUtil.postDelayed(mTask, TASK_TIME)
        }
    }

    fun cancleTask() {
        MainHandlerUtil.getHandler().removeCallbacks(mTask)
        // Clearing the flag makes a later OK only dismiss.
        mStartTask = false
        if (isShowing) dismiss()
    }

    private fun endTask() {
        cancleTask()
        onTaskEnd()
    }

    companion object {
        const val TASK_TIME = 5000L
    }
}
