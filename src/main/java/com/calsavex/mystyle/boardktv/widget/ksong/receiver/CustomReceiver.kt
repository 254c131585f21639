package com.calsavex.mystyle.boardktv.widget.ksong.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calsavex.mystyle.boardktv.application.MApplication

/**
 * Told by DownLoadService when it stops: starts the service again, unless the app is quitting.
 */
class CustomReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!mExitApp) {
            MApplication.startService(context)
        }
    }

    companion object {
        // Set by MApplication.exitApp before it stops the service.
        var mExitApp = false
    }
}
