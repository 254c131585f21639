/*
 * Connectivity is watched only between onResume and onPause: the receiver is registered and
 * unregistered in that pair. Each broadcast or resume runs checkNetwork again. A single no-network
 * dialog is built on first need and reused.
 */
package com.calsavex.mystyle.boardktv.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.utils.OpenActivityUtil
import com.calsavex.mystyle.boardktv.widget.ksong.util.NetUtil
import com.calsavex.mystyle.ukids.util.ViewPropertyAnimatorHelper
import com.obtazo.library.abs.AbsActivity

/**
 * Base of the TV screens: the focus scale helper, and while resumed a watch on the network that
 * shows [noNetworkDialog] when it is lost (as long as [needNetworkListener]) and closes it when
 * it is back.
 */
open class BaseNetworkActivity : AbsActivity() {

    protected val mViewPropertyAnimatorHelper: ViewPropertyAnimatorHelper by lazy {
        ViewPropertyAnimatorHelper()
    }

    /**
     * When false, a lost network shows no dialog, though a dialog already open is still closed
     * once the network returns.
     */
    var needNetworkListener = true

    var noNetworkDialog: AlertDialog? = null

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            checkNetwork()
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Checked once on resume as well, so a network lost while paused is noticed without
        // waiting for a change broadcast.
        checkNetwork()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(networkReceiver)
    }

    private fun checkNetwork() {
        if (NetUtil.isNetworkAvailable(this)) {
            noNetworkDialog?.dismiss()
            return
        }
        if (!needNetworkListener || isFinishing) {
            return
        }
        // Built once and reused, so repeated losses show the same dialog; its button opens Wi-Fi
        // settings.
        if (noNetworkDialog == null) {
            noNetworkDialog = AlertDialog.Builder(this)
                    .setMessage(R.string.no_network_hint)
                    .setPositiveButton(R.string.network_setting) { _, _ -> OpenActivityUtil.openWifiSettingActivity(this) }
                    .create()
        }
        noNetworkDialog?.show()
    }
}
