/*
 * Base activity that fixes the start-up order of an MVP screen and hands the intent extras to its
 * presenter. The final onCreate calls the subclass hooks in a set sequence: layout, presenter,
 * listeners, data. A per-class flag in refreshMap lets each onStart decide whether reLoad should
 * run. EventBus registration lasts only from onResume to onPause. onDestroy detaches the
 * presenter.
 */
package com.calsavex.mystyle.boardktv.base.baseView

import android.os.Bundle
import android.view.KeyEvent
import com.calsavex.mystyle.boardktv.base.BaseActivity
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter
import com.calsavex.mystyle.ukids.extension.refreshMap
import org.greenrobot.eventbus.EventBus

abstract class BaseMvpActivity<T : BasePresenter<*>> : BaseActivity() {

    protected val TAG = javaClass.simpleName

    protected var mIsVisable = false
    protected var mPresenter: T? = null

    abstract fun getRootLayoutId(): Int

    open fun initBeforeSetContentView() {}

    open fun afterSetContentView(savedInstanceState: Bundle?) {}

    protected abstract fun bindPresenter(): T?

    open fun initListener() {}

    abstract fun loadData()

    open fun reLoad() {}

    /**
     * Final, so subclasses change start-up only through the hooks. The presenter is created after
     * the layout is set, and initData gets the extras only after loadData has run.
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
        mIsVisable = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the register call in onResume, so this activity receives EventBus events
        // only while it is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        checkAndInvalidActivity()
    }

    override fun onResume() {
        super.onResume()
        mIsVisable = true
        EventBus.getDefault().register(this)
    }

    private fun checkAndInvalidActivity() {
        // If refreshMap["X"] is true for an activity named X, the next onStart sets it to false
        // and calls reLoad once. A null or false entry does nothing.
        val b = refreshMap.get(javaClass.simpleName)
        if (b != null && b) {
            refreshMap[javaClass.simpleName] = false
            reLoad()
        }
    }

    override fun onStop() {
        super.onStop()
        mIsVisable = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter drops its view before the reference is cleared, so no later presenter call
        // reaches this destroyed activity.
        mPresenter?.resetView()
        mPresenter = null
    }
}
