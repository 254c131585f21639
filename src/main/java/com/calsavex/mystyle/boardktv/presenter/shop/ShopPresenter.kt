/*
 * Drives the shop screen by sending two separate model requests: paged shop info and QR-code info.
 * The results of both go to the view. initData and doRefresh both reset the offset to 0 and send
 * both requests. loadMore sends only the shop-info request again, at the new offset. QR failures
 * always reach the view, while shop-info failures reach it only for the first page.
 */
package com.calsavex.mystyle.boardktv.presenter.shop

import android.os.Bundle

import com.calsavex.mystyle.boardktv.bean.ShopInfoBean
import com.calsavex.mystyle.boardktv.bean.ShopQrInfoBean
import com.calsavex.mystyle.boardktv.model.shop.ShopModel
import com.calsavex.mystyle.boardktv.view.shop.IShopView
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter

class ShopPresenter(mView: IShopView) : BasePresenter<IShopView>(mView) {

    private val mModel by lazy { ShopModel() }

    override fun initData(bundle: Bundle?) {
        refresh()
    }

    private var mStart = 0

    fun refresh() {
        mStart = 0
        requestToShopInfo()
        requestToQrCodeInfo()
    }

    fun loadMore(start: Int?) {
        // A null offset is ignored and no request is sent.
        if (start != null) {
            mStart = start
            requestToShopInfo()
        }
    }

    fun requestToShopInfo() {
        // The answer is handed on with the offset it was asked for, even if another request
        // has changed mStart meanwhile.
        val start = mStart
        mModel.requestToShopInfo(lifecycleOwner, start, {
            // A failure on a later page calls no view method at all.
            if (start == 0) {
                view?.onRequestError(it)
            }
        }) { view?.updateUI(it, start) }
    }


    fun requestToQrCodeInfo() {
        mModel.requestToQrCodeInfo(lifecycleOwner, {
            view?.onRequestError(it)
        }) {
            view?.updateQRUI(it)
        }
    }

    override fun doRefresh() {
        super.doRefresh()
        refresh()
    }
}
