package com.calsavex.mystyle.boardktv.widget.ksong.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.calsavex.mystyle.boardktv.application.MApplication
import com.calsavex.mystyle.boardktv.widget.ksong.receiver.CustomReceiver

/**
 * Kept in the foreground for the whole run, so the process keeps running while songs download and
 * play. When it is stopped, CustomReceiver starts it again unless the app is quitting.
 */
class DownLoadService : Service() {

    override fun onCreate() {
        super.onCreate()
        MApplication.startNotificationForeground(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        sendBroadcast(Intent(this, CustomReceiver::class.java))
    }
}
