/*
 * Drives SingleListPresenter against FakeApi through a view that records its callbacks in order.
 * Loading first fetches the category list, then the first singer page of the first category. Later
 * pages and a change of category each fetch singer/list with that category and offset. The tests
 * check the events and the exact form bodies the server received.
 */
package com.calsavex.mystyle.boardktv.presenter.singerList

import com.calsavex.mystyle.boardktv.bean.CategoryBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.http.FakeApi
import com.calsavex.mystyle.boardktv.http.FakeApi.Companion.waitFor
import com.calsavex.mystyle.boardktv.view.singerList.ISingerListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingleListPresenterTest {
    private val api = FakeApi().start()
    private val events = mutableListOf<String>()
    private val presenter = SingleListPresenter(object : ISingerListView {
        override fun updateOneCategoryData(data: List<CategoryBean>) { events += "categories " + data.map { it.uid } }
        override fun updateUI(data: List<SingleInfoBean>, start: Int) { events += "singers $start " + data.map { it.uid }.take(2) }
        override fun onRequestErrorToSingerList(throwable: Throwable) { events += "singerError" }
        override fun onRequestError(throwable: Throwable) { events += "error" }
    }).apply { setLifecycleOwner(FakeApi.resumedOwner()) }

    @After
    fun tearDown() = api.server.shutdown()

    @Test
    fun categoriesThenSingersInPagesAndCategoryChange() {
        presenter.initData(null)
        // Two events: the categories, then the first singer page for cat0.
        waitFor { events.size == 2 }
        presenter.loadMore(20)
        waitFor { events.size == 3 }
        // A new category loads singers again from offset 0.
        presenter.onClickOneCategory(CategoryBean(uid = "cat1"))
        waitFor { events.size == 4 }
        assertEquals(listOf("categories [cat0, cat1]", "singers 0 [singer0, singer1]", "singers 20 [singer20, singer21]",
            "singers 0 [singer0, singer1]"), events)
        // url_name chose the server and did not reach it
        assertEquals(listOf("category/list appId=1", "singer/list categoryUid=cat0&start=0", "singer/list categoryUid=cat0&start=20",
            "singer/list categoryUid=cat1&start=0"), api.requests)
    }

    @Test
    fun errorsAndEmptyCategories() {
        // When categories fail, only "error" is shown and no singer request follows.
        api.failing += "category/list"
        presenter.initData(null)
        waitFor { events == listOf("error") }
        api.failing.clear()
        api.failing += "singer/list@20"
        presenter.doRefresh()
        // A refresh fetches categories and the first singer page, events 2 and 3.
        waitFor { events.size == 3 }
        presenter.loadMore(20)
        waitFor { events.size == 4 }
        // Unlike the shop test, a failed later page here reaches the view as "singerError".
        assertEquals("singerError", events[3])
        api.failing += "singer/list"
        presenter.refresh()
        waitFor { events.size == 5 }
        // A failed first singer page also shows as "singerError", not as "error".
        assertEquals("singerError", events[4])
        api.categories = 0
        presenter.doRefresh()
        waitFor { events.size == 7 }
        // With no categories, an empty category list and an empty first singer page are still
        // reported.
        assertEquals(listOf("categories []", "singers 0 []"), events.drop(5))
    }
}
