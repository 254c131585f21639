/*
 * Base fragment that gives an MVP screen a presenter, a refresh check and a loading view with a
 * retry button. onViewCreated builds the presenter, passes the fragment arguments to it and
 * registers the fragment with AppManager; onDestroy reverses those steps. The refreshMap flag for
 * getRefreshKey is checked at three points: onStart, when the fragment is shown again, and when it
 * becomes user-visible. A set flag is cleared and reload runs. Loading statuses go to an optional
 * LoadingLayout, and this fragment listens to that layout's page button.
 */
package com.calsavex.mystyle.boardktv.base.baseView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.calsavex.mystyle.boardktv.application.AppManager
import com.calsavex.mystyle.boardktv.base.BaseFragment
import com.calsavex.mystyle.boardktv.http.LoadingView
import com.calsavex.mystyle.boardktv.utils.OpenActivityUtil
import com.calsavex.mystyle.boardktv.widget.ksong.util.NetUtil
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter
import com.calsavex.mystyle.ukids.extension.refreshMap
import com.calsavex.mystyle.ukids.util.ViewPropertyAnimatorHelper

abstract class BaseMvpFragment<T : BasePresenter<*>> : BaseFragment(), LoadingView, LoadingLayout.OnPageButtonClickListener {
    protected val TAG = javaClass.simpleName
    private var mLoadingLayout: LoadingLayout? = null

    var mPresenter: T? = null
        protected set

    protected val mViewPropertyAnimatorHelper: ViewPropertyAnimatorHelper by lazy {
        ViewPropertyAnimatorHelper()
    }

    lateinit var mActivity: AppCompatActivity
        protected set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The host must be an AppCompatActivity; with any other host this cast throws.
        mActivity = activity as AppCompatActivity
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is bound and given its lifecycle owner before super.onViewCreated runs. It
        // receives the arguments only after that call.
        afterCreateRootView()
        mPresenter = bindPresenter()
        mPresenter?.setLifecycleOwner(this)
        super.onViewCreated(view, savedInstanceState)
        mPresenter?.initData(arguments)
        AppManager.getAppManager().addFragment(this)
    }

    override fun onStart() {
        super.onStart()
        checkAndInvalidFragment()
    }

    private fun checkAndInvalidFragment() {
        // Example: if refreshMap["X"] is true for the key X, it is set to false and reload runs
        // once. Later checks find false and skip.
        val b = refreshMap.get(getRefreshKey())
        if (b != null && b) {
            refreshMap[getRefreshKey()] = false
            reload()
        }
    }

    /**
     * The default key is the class simple name, so every fragment of one class reads the same flag
     * unless a subclass overrides this.
     */
    open fun getRefreshKey(): String {
        return javaClass.simpleName
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Only showing the fragment runs the check; hiding it does nothing.
        if (!hidden) {
            checkAndInvalidFragment()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            checkAndInvalidFragment()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter?.resetView()
        mPresenter = null
        AppManager.getAppManager().removeFragment(this)
    }

    /**
     * Null when no loading view has been set.
     */
    override fun getLoadStatus(): Int? = mLoadingLayout?.status

    override fun setLoadStatus(status: Int) {
        if (null == mLoadingLayout) {
            return
        }
        // Only a real change is applied, and the empty, error and no-network statuses mark the
        // presenter as needing a refresh.
        if (status != mLoadingLayout!!.status) {
            mLoadingLayout!!.status = status
            if (LoadingLayout.STATUS_EMPTY == status
                    || LoadingLayout.STATUS_ERROR == status
                    || LoadingLayout.STATUS_NO_NETWORK == status)
                mPresenter?.needRefresh = true
        }
    }

    override fun getLoadingView(): LoadingLayout? {
        return mLoadingLayout
    }

    override fun setLoadingView(view: LoadingLayout?) {
        mLoadingLayout = view
        // Clicks on the layout's page button come back to onClick below.
        view?.setPageButtonClick(this)
    }

    override fun onClick(state: Int) {
        // The state argument is ignored. With a network the page reloads; without one the Wi-Fi
        // settings screen opens.
        if (NetUtil.isNetworkAvailable(mActivity))
            reload()
        else {
            OpenActivityUtil.openWifiSettingActivity(mActivity)
        }
    }

    override fun reload() {
        super.reload()
        // The loading status is not one of the three that set needRefresh, so a reload leaves that
        // flag as it was.
        setLoadStatus(LoadingLayout.STATUS_LOADING)
    }

    override fun onShowView(mBtnExtra: View?) {
    }

    protected abstract fun bindPresenter(): T?
    open fun afterCreateRootView() {}
}
