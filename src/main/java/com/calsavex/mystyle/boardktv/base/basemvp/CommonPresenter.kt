package com.calsavex.mystyle.boardktv.base.basemvp

import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView

/**
 * Presenter for screens that load nothing of their own.
 */
class CommonPresenter(view: IBaseView) : BasePresenter<IBaseView>(view)
