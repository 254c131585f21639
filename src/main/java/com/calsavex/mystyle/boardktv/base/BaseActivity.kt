package com.calsavex.mystyle.boardktv.base

import com.obtazo.library.abs.AbsActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the screens that receive EventBus events while resumed.
 */
open class BaseActivity : AbsActivity() {

    /**
     * Events posted on EventBus arrive here on the main thread; EventBus registers only classes
     * with a subscriber method, so this one is always there for screens to override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(event: Any) {
    }
}
