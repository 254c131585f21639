package com.calsavex.mystyle.boardktv.ui.activity

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.adapter.PlayMenuAdapter
import com.calsavex.mystyle.boardktv.dialog.KSongErrorDialog
import com.calsavex.mystyle.boardktv.dialog.MemoryInsufficientDialog
import kotlinx.coroutines.delay

/** How long the report panel stays without a key, and the bottom menu without a key. */
private const val REPORT_ERROR_SHOW_TIME = 10000L
private const val BOTTOM_SHOW_TIME = 5000L

fun createPlayMenuAdapter(activity: KSongActivity) = PlayMenuAdapter(activity)

/** The hint dialog; when its task runs out the next song plays. */
fun createKSongDialog(activity: KSongActivity) = KSongErrorDialog(activity) { activity.mPresenter?.playNext() }

/** No room for the song's files: OK leaves the screen. */
fun createMemoryInsufficientDialog(activity: KSongActivity) = MemoryInsufficientDialog(activity) { activity.onfinish() }

/** The report panel slides in from the right, then the first reason takes the focus. */
fun createReportErrorEnterAnim(activity: KSongActivity): Animation = slide(1f, 0f).apply {
    setAnimationListener(onEnd { activity.findViewById<View>(R.id.rbSongError)?.requestFocus() })
}

/** The report panel slides out to the right and its background goes, the focus back to the report entry. */
fun createReportErrorOutAnim(activity: KSongActivity): Animation = slide(0f, 1f).apply {
    setAnimationListener(onEnd {
        activity.findViewById<View>(R.id.rlReportErrorBg)?.visibility = View.GONE
        activity.findViewById<View>(R.id.rlReportError)?.requestFocus()
    })
}

private fun slide(fromX: Float, toX: Float) =
        TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply { duration = 300 }

private fun onEnd(end: () -> Unit) = object : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) = end()
}

/** The lyric view's keys go where the screen's other keys go. */
val KSongActivity.loadDataKeyListener: View.OnKeyListener
    get() = this

/** Waits out the report panel's time; true when it ran out (a cancel ends it early). */
suspend fun hideReportErrorViewCheck(): Boolean {
    delay(REPORT_ERROR_SHOW_TIME)
    return true
}

/** Waits out the bottom menu's time; true when it ran out (a cancel ends it early). */
suspend fun startHideBottomCheck(): Boolean {
    delay(BOTTOM_SHOW_TIME)
    return true
}
