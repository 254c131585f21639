/*
 * Shows the shop's items as a paged grid and the shop's two QR images, driven by ShopPresenter
 * through IShopView. The presenter hands each page to updateUI with the index it starts at, and
 * reaching the end of the grid asks it for the page after the items already shown. loadData only
 * switches to the loading state and does not call the presenter itself. Retry goes through reload,
 * which asks the presenter to refresh.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.os.Bundle
import android.widget.TextView
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.adapter.ItemAdapter
import com.calsavex.mystyle.boardktv.base.baseView.BaseMvpNetworkActivity
import com.calsavex.mystyle.boardktv.bean.ShopInfoBean
import com.calsavex.mystyle.boardktv.bean.ShopQrInfoBean
import com.calsavex.mystyle.boardktv.presenter.shop.ShopPresenter
import com.calsavex.mystyle.boardktv.view.shop.IShopView
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout
import com.calsavex.mystyle.boardktv.widget.recyclerview.HorRecyclerview
import com.calsavex.mystyle.boardktv.widget.seekbar.HorScrollProgressView
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The shop's items in pages and the shop's QR images.
 */
class ShopActivity : BaseMvpNetworkActivity<ShopPresenter>(), IShopView {

    private val shopAdapter = ItemAdapter<ShopInfoBean>(R.layout.item_shop) { view, data, _ ->
        view.findViewById<SimpleDraweeView>(R.id.ivCover).setImageURI(data.cover)
        view.findViewById<TextView>(R.id.tvShopName).text = data.name
    }

    private lateinit var rvShop: HorRecyclerview
    private lateinit var progressView: HorScrollProgressView

    override fun getRootLayoutId(): Int = R.layout.activity_shop

    override fun bindPresenter(): ShopPresenter = ShopPresenter(this)

    override fun afterSetContentView(savedInstanceState: Bundle?) {
        rvShop = findViewById(R.id.rvShop)
        rvShop.setLayoutManager(2)
        rvShop.adapter = shopAdapter
        progressView = findViewById(R.id.progressView)
        // The progress view is given the same count, 2, as the grid's layout manager.
        progressView.initPrority(rvShop, 2)
        setLoadingView(findViewById<LoadingLayout>(R.id.loadingLayout))
    }

    override fun initListener() {
        // The offset is the number of items already in the adapter, so with 20 shown the next page
        // is asked for from 20.
        rvShop.setOnLoadMoreListener { mPresenter?.loadMore(shopAdapter.itemCount) }
    }

    override fun loadData() {
        setLoadStatus(LoadingLayout.STATUS_LOADING)
    }

    override fun updateUI(data: List<ShopInfoBean>, start: Int) {
        shopAdapter.setPage(data, start)
        // A page with no items turns loading more off, and any non-empty page keeps it on.
        rvShop.setHasMore(data.isNotEmpty())
        // This runs on every page, even an empty one, so the list leaves its load-more state each
        // time.
        rvShop.loadMoreComplete()
        progressView.calculateHeight()
        // The empty state depends on the whole adapter, not the page, so an empty last page after
        // 40 items still shows success.
        setLoadStatus(if (shopAdapter.itemCount == 0) LoadingLayout.STATUS_EMPTY else LoadingLayout.STATUS_SUCCESS)
    }

    override fun updateQRUI(data: ShopQrInfoBean) {
        findViewById<SimpleDraweeView>(R.id.ivShopQr).setImageURI(data.shopImg)
        findViewById<SimpleDraweeView>(R.id.ivCustomerQr).setImageURI(data.customerImg)
    }

    override fun onRequestError(throwable: Throwable) {
        // Every request error shows the error state, even when items are already on screen.
        setLoadStatus(LoadingLayout.STATUS_ERROR)
    }

    override fun reload() {
        super.reload()
        // The base class's reload runs first, then the presenter refreshes.
        mPresenter?.refresh()
    }
}
