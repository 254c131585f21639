// Stand-in for the phone-to-box messaging (IM) client, whose SDK no registry serves. It connects
// nowhere: initIM marks the client started for this context and logoutIm marks it stopped. Commands
// from the phone reach the app as CommandEvent on mPublish, which a real client would publish.
package com.calsavex.mystyle.boardktv.rongyun.service

import android.content.Context
import android.util.Log

object IMManager {
    private const val TAG = "IMManager"

    var context: Context? = null
        private set

    fun initIM(context: Context) {
        this.context = context.applicationContext
        Log.i(TAG, "initIM")
    }

    fun logoutIm() {
        context = null
        Log.i(TAG, "logoutIm")
    }
}
