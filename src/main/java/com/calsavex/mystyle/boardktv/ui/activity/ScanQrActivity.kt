/*
 * Shows a QR code of a share link with this device's identity, plus one back control that a
 * remote's D-pad can reach. loadData builds the bitmap in a coroutine on the IO dispatcher and
 * sets it on ivQr on the main thread. The pending work is kept in task so onDestroy can cancel it.
 * Focus and key listeners on tvBack mark the focused view as selected and animate it, and a D-pad
 * center press closes the screen.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.View

import com.hn.library.extension.startAppActivity
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.application.MApplication
import com.calsavex.mystyle.boardktv.base.baseView.BaseMvpNetworkActivity
import com.calsavex.mystyle.boardktv.base.basemvp.CommonPresenter
import com.calsavex.mystyle.boardktv.extension.ContextUtils
import com.calsavex.mystyle.boardktv.utils.LogUtil
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView
import com.obtazo.library.util.MainHandlerUtil
import com.obtazo.library.util.QRCodeUtil

import kotlinx.android.synthetic.main.activity_scan_qr.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ScanQrActivity : BaseMvpNetworkActivity<CommonPresenter>() , IBaseView, View.OnKeyListener, View.OnFocusChangeListener {
    override fun bindPresenter(): CommonPresenter {
        return CommonPresenter(this)
    }
    override fun onRequestError(it: Throwable) {
    }
    override fun loadData() {
        // The callback runs on the main dispatcher after the IO work finishes, so it can set the
        // image view directly.
        getErCodeBtimap { ivQr?.setImageBitmap(it) }
        tvBack?.setOnClickListener {
            onBackPressed()
        }
        // Focus goes to tvBack so the remote has a target as soon as the screen opens.
        tvBack?.requestFocus()
        tvBack?.setOnKeyListener(this)
        tvBack?.onFocusChangeListener = this
    }

    override fun onResume() {
        super.onResume()
        // Asks for focus on tvBack again 3000 ms after every resume.
        MainHandlerUtil.getHandler().postDelayed(Runnable {
            tvBack?.requestFocus()
        },3000)
    }

    override fun getRootLayoutId(): Int {
        return R.layout.activity_scan_qr
    }

    fun getErCodeBtimap(result: (bitmap: Bitmap) -> Unit): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            // Only this inner async is stored in task, so cancelling task in onDestroy stops the
            // bitmap work. The launched job returned to the caller is not stored.
            task = async(Dispatchers.IO) {
                createBitmap()
            }
            // await suspends without blocking the main thread. If task was cancelled, await
            // throws, and result is never called.
            task?.let { result(it.await()) }
        }
    }
    fun createBitmap(): Bitmap {
        val string= getStringFromQRCode()
        LogUtils.i(TAG, "qrCode:$string")
        // Always makes a square 503 by 503 bitmap.
        return QRCodeUtil.createImage(string, 503, 503)
    }

    override fun onDestroy() {
        super.onDestroy()
        task?.cancel()
    }
    var task: Deferred<Bitmap>? =null

    companion object {
        fun open( ) {
            ContextUtils.context.startAppActivity(ScanQrActivity::class.java)
        }
        // Share link carrying this device's identity, encoded into the QR image
        @JvmStatic
        fun getStringFromQRCode(): String {
            val builder = Uri.parse(Constants.SHARE_URL_APP).buildUpon()
            builder.appendQueryParameter("e", "0")
            val instance = MApplication.getInstance()
            builder.appendQueryParameter("deviceId", instance.getDEVICEID())
            builder.appendQueryParameter("appId", Constants.app_id.toString())
            builder.appendQueryParameter("v", MApplication.VERSION)
            val uri = builder.build()
            // Decoding turns the percent-escapes added by appendQueryParameter back into plain
            // characters, so the QR holds the readable URL.
            return Uri.decode(uri.toString())
        }
    }

    override fun onBackPressed() {
        LogUtil.i("scan","退出扫描界面");
        finish()
    }
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        LogUtils.i(TAG,"按键监听："+v+"--》"+keyCode+"--》"+event?.action);
        // Only a key-down of D-pad center on tvBack is consumed. Every other key returns false so
        // the default handling still runs.
        if(event!!.action== KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && v != null && v == tvBack){
            onBackPressed()
            return true
        }
        return false
    }
    /**
     * The view that last gained focus. It is the only one kept selected.
     */
    private var mLastSelectView: View? = null
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        LogUtils.i(TAG,"焦点："+v+"-->"+hasFocus)
        // When focus moves to a new view, the old view loses its selected state first. Focus
        // returning to the same view changes nothing.
        if(hasFocus&&v!=mLastSelectView){
            mLastSelectView?.isSelected=false
            mLastSelectView=v
            v?.isSelected=true
        }
        // Runs on both gain and loss of focus, so the animation can also play in reverse.
        mViewPropertyAnimatorHelper.startViewPropertyAnimator(v,hasFocus);
    }
}
