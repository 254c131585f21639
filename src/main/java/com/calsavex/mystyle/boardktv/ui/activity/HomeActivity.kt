/*
 * Wires the home screen's three entries to their screens, adds an HnBannerLayout to flBanner and
 * fills it from the advert request, then starts an update check. The banner is only created in
 * loadData, so the lifecycle hooks use a nullable field and do nothing while it is null. The
 * advert request is bound to this activity's lifecycle.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.view.View
import android.widget.FrameLayout
import com.calsavex.checkupdate.NewUpdateManager
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.base.baseView.BaseMvpNetworkActivity
import com.calsavex.mystyle.boardktv.base.basemvp.CommonPresenter
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.http.request
import com.calsavex.mystyle.boardktv.widget.banner.HnBannerLayout
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView
import com.hn.library.extension.startAppActivity

/**
 * The launcher: opens the singer list, the shop and scan-to-order, shows the advert banner in
 * flBanner and asks the update server once for a newer version.
 */
class HomeActivity : BaseMvpNetworkActivity<CommonPresenter>(), IBaseView {
    override fun bindPresenter(): CommonPresenter {
        return CommonPresenter(this)
    }

    /**
     * Request errors are dropped, so a failed advert load leaves the banner without URLs.
     */
    override fun onRequestError(it: Throwable) {
    }

    private var banner: HnBannerLayout? = null

    // The banner's timer and video run only while the home screen is shown.
    override fun onResume() {
        super.onResume()
        // Does nothing while banner is still null.
        banner?.openPagerSelect()
        banner?.startVideoPlay()
    }

    override fun onPause() {
        super.onPause()
        banner?.closePagerSelect()
        banner?.stopAllPlayVideo()
    }

    override fun getRootLayoutId(): Int {
        return R.layout.activity_home
    }

    override fun loadData() {
        val tvSinger = findViewById<View>(R.id.tvSinger)
        tvSinger.setOnClickListener { startAppActivity(SingerListActivity::class.java) }
        findViewById<View>(R.id.tvShop).setOnClickListener { startAppActivity(ShopActivity::class.java) }
        findViewById<View>(R.id.tvScanQr).setOnClickListener { ScanQrActivity.open() }
        // Focus starts on the singer entry, so key navigation has a place to begin.
        tvSinger.requestFocus()
        val banner = HnBannerLayout(this)
        this.banner = banner
        findViewById<FrameLayout>(R.id.flBanner).addView(banner)
        // Answers on the main thread and stops when this activity's lifecycle ends.
        HnRetrofit.api.advertList(Constants.app_id).request(this, { onRequestError(it) }) {
            banner.setViewUrls(it)
            // Paging starts only once the banner has its URLs.
            banner.openPagerSelect()
        }
        NewUpdateManager.Builder.getInstance().setServerType(Constants.update_code).build().checkUpdate(this)
    }
}
