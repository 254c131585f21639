/*
 * Base activity with the same start-up order and refreshMap check as BaseMvpActivity, plus a
 * loading view and command-event delivery. onCreate also subscribes to the shared mPublish stream.
 * Events are observed on the main thread and passed to onCommandEvent only when the event is a
 * CommandEvent and this activity's class matches AppManager's current activity. mIsVisable is true
 * only from onResume to onPause. Loading-status handling and the retry button match
 * BaseMvpFragment.
 */
package com.calsavex.mystyle.boardktv.base.baseView

import android.os.Bundle
import android.view.View
import com.calsavex.mystyle.boardktv.application.AppManager
import com.calsavex.mystyle.boardktv.base.BaseNetworkActivity
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.rongyun.event.CommandEvent
import com.calsavex.mystyle.boardktv.http.LoadingView
import com.calsavex.mystyle.boardktv.http.subscribeSafe
import com.calsavex.mystyle.boardktv.utils.OpenActivityUtil
import com.calsavex.mystyle.boardktv.widget.ksong.util.NetUtil
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter
import com.calsavex.mystyle.ukids.extension.mPublish
import com.calsavex.mystyle.ukids.extension.refreshMap
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class BaseMvpNetworkActivity<T : BasePresenter<*>> : BaseNetworkActivity(), LoadingView, LoadingLayout.OnPageButtonClickListener {
    protected val TAG = javaClass.simpleName
    protected var mIsVisable = false

    private var mLoadingLayout: LoadingLayout? = null

    var mPresenter: T? = null
        protected set

    abstract fun getRootLayoutId(): Int

    open fun initBeforeSetContentView() {}

    open fun afterSetContentView(savedInstanceState: Bundle?) {}

    protected abstract fun bindPresenter(): T?

    open fun initListener() {}

    abstract fun loadData()

    open fun reLoad() {}

    /**
     * Final, so subclasses customise start-up only through the hooks. The subscription is made
     * last, after the presenter has received the extras.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBeforeSetContentView()
        setContentView(getRootLayoutId())
        mPresenter = bindPresenter()
        mPresenter?.setLifecycleOwner(this)
        afterSetContentView(savedInstanceState)
        initListener()
        loadData()
        mPresenter?.initData(intent.extras)
        // Forward command events only to the activity currently on top
        mPublish.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribeSafe {
                    if (it is CommandEvent
                            && this@BaseMvpNetworkActivity.javaClass.name == AppManager.getAppManager().currentActivity().javaClass.name)
                        onCommandEvent(it.cmd, it.data)
                }
    }

    override fun onStart() {
        super.onStart()
        checkAndInvalidActivity()
    }

    override fun onResume() {
        super.onResume()
        mIsVisable = true
    }

    override fun onPause() {
        super.onPause()
        // Cleared in onPause here, while BaseMvpActivity clears its flag only in onStop.
        mIsVisable = false
    }

    private fun checkAndInvalidActivity() {
        // A true entry under the class simple name is set to false and triggers reLoad once; null
        // or false does nothing.
        val b = refreshMap.get(javaClass.simpleName)
        if (b != null && b) {
            refreshMap[javaClass.simpleName] = false
            reLoad()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter releases its view before the reference is dropped.
        mPresenter?.resetView()
        mPresenter = null
    }

    override fun getLoadStatus(): Int? = mLoadingLayout?.status

    override fun setLoadStatus(status: Int) {
        if (null == mLoadingLayout) {
            return
        }
        // The flag is set only on an actual change, so repeating the empty, error or no-network
        // status does not mark the presenter again.
        if (status != mLoadingLayout!!.status) {
            mLoadingLayout!!.status = status
            if (LoadingLayout.STATUS_EMPTY == status
                    || LoadingLayout.STATUS_ERROR == status
                    || LoadingLayout.STATUS_NO_NETWORK == status)
                mPresenter?.setNeedRefresh(true)
        }
    }

    override fun getLoadingView(): LoadingLayout? {
        return mLoadingLayout
    }

    override fun setLoadingView(view: LoadingLayout?) {
        mLoadingLayout = view
        view?.setPageButtonClick(this)
    }

    override fun onClick(state: Int) {
        // With a network the page reloads through reload; without one the Wi-Fi settings screen
        // opens. The state value is not read.
        if (NetUtil.isNetworkAvailable(this))
            reload()
        else {
            OpenActivityUtil.openWifiSettingActivity(this)
        }
    }

    open fun reload() {
        // A reload puts the layout in the loading status, which does not set the refresh flag.
        setLoadStatus(LoadingLayout.STATUS_LOADING)
    }

    override fun onShowView(mBtnExtra: View?) {
    }

    companion object {
        /**
         * A single flag shared by every subclass instance; Volatile makes writes from one thread
         * visible to reads on others.
         */
        @Volatile
        var isOepnDialoging = false
    }

    /**
     * Called on the main thread for each CommandEvent that passes the top-activity check. The
     * default does nothing.
     */
    open fun onCommandEvent(cmd: String, data: MusicBean?) {}
}
