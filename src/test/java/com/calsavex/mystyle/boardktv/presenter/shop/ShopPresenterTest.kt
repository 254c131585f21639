/*
 * Drives ShopPresenter against FakeApi through a view that records each callback as a string.
 * initData and refresh ask for the first shop page and the QR info at the same time, so their
 * order is not fixed and those events are compared as sets. loadMore asks for a later page.
 */
package com.calsavex.mystyle.boardktv.presenter.shop

import com.calsavex.mystyle.boardktv.bean.ShopInfoBean
import com.calsavex.mystyle.boardktv.bean.ShopQrInfoBean
import com.calsavex.mystyle.boardktv.http.FakeApi
import com.calsavex.mystyle.boardktv.http.FakeApi.Companion.waitFor
import com.calsavex.mystyle.boardktv.view.shop.IShopView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopPresenterTest {
    /**
     * Starting the fake API in the initializer sets the base URL before the presenter sends
     * anything.
     */
    private val api = FakeApi().start()
    private val events = mutableListOf<String>()
    private val presenter = ShopPresenter(object : IShopView {
        // Only the first two uids are recorded, enough to tell the pages apart.
        override fun updateUI(data: List<ShopInfoBean>, start: Int) { events += "shop $start " + data.map { it.uid }.take(2) }
        override fun updateQRUI(data: ShopQrInfoBean) { events += "qr ${data.shopImg} ${data.customerImg}" }
        override fun onRequestError(throwable: Throwable) { events += "error" }
    }).apply { setLifecycleOwner(FakeApi.resumedOwner()) }

    @After
    fun tearDown() = api.server.shutdown()

    @Test
    fun shopItemsInPagesAndQrInfo() {
        presenter.initData(null)
        waitFor { events.size == 2 }
        presenter.loadMore(20)
        waitFor { events.size == 3 }
        assertEquals(setOf("shop 0 [shop0, shop1]", "qr res:///1 res:///2"), events.take(2).toSet())
        assertEquals("shop 20 [shop20, shop21]", events[2])
    }

    @Test
    fun eachPageKeepsItsOwnOffsetWhenRefreshAndLoadMoreOverlap() {
        presenter.loadMore(20)
        presenter.refresh()
        waitFor { events.size == 3 }
        // Each page is reported with the offset it was asked for, even when the two requests are
        // in flight together.
        assertEquals(setOf("shop 20 [shop20, shop21]", "shop 0 [shop0, shop1]", "qr res:///1 res:///2"), events.toSet())
    }

    @Test
    fun onlyFirstPageErrorsAreShown() {
        api.failing += "shop/list@20"
        presenter.loadMore(20)
        // Once the failing request has arrived, 300 ms and one more looper pass give its reply
        // time to be handled.
        waitFor { api.requests.size == 1 }
        Thread.sleep(300)
        waitFor { true }
        // A failed later page is not shown to the view.
        assertEquals(listOf<String>(), events)
        api.failing += "shop/list"
        presenter.refresh()
        waitFor { events.size == 2 }
        // The failed first page shows as "error", while the QR reply still arrives.
        assertEquals(setOf("error", "qr res:///1 res:///2"), events.toSet())
    }
}
