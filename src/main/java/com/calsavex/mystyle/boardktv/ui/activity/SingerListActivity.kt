/*
 * Lists singer categories in a horizontal row and the chosen category's singers in a paged grid.
 * The presenter delivers the categories through updateOneCategoryData, and the first is marked
 * selected. Picking a category marks only it, shows loading and asks the presenter for that
 * category's singers. Each singer page comes back through updateUI with its start index, where
 * start 0 means a fresh list. Singer request errors arrive through onRequestErrorToSingerList,
 * which keeps singers already shown, while onRequestError always shows the error state.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.adapter.ItemAdapter
import com.calsavex.mystyle.boardktv.base.baseView.BaseMvpNetworkActivity
import com.calsavex.mystyle.boardktv.bean.CategoryBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.presenter.singerList.SingleListPresenter
import com.calsavex.mystyle.boardktv.view.singerList.ISingerListView
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout
import com.calsavex.mystyle.boardktv.widget.recyclerview.HorRecyclerview
import com.calsavex.mystyle.boardktv.widget.seekbar.HorScrollProgressView
import com.facebook.drawee.view.SimpleDraweeView
import com.hn.library.extension.startAppActivity

/**
 * Singer categories on top, the chosen category's singers in a two-row grid that loads more at
 * its end; OK on a singer opens the singer's songs.
 */
class SingerListActivity : BaseMvpNetworkActivity<SingleListPresenter>(), ISingerListView {

    private val categoryAdapter = ItemAdapter<CategoryBean>(R.layout.item_category) { view, data, _ ->
        (view as TextView).text = data.name
        view.isSelected = data.isSelect
        // The listener is set on every bind, so it always refers to the bean bound to this row.
        view.setOnClickListener { onCategoryClick(data) }
    }

    private val singerAdapter = ItemAdapter<SingleInfoBean>(R.layout.item_singer) { view, data, _ ->
        view.findViewById<SimpleDraweeView>(R.id.ivSinger).setImageURI(data.imgUrl)
        view.findViewById<TextView>(R.id.tvSingerName).text = data.singerName
        view.setOnClickListener {
            val bundle = Bundle()
            // The next screen gets the whole singer bean under the key "data", so both sides must
            // use that key.
            bundle.putSerializable("data", data)
            startAppActivity(this, SingerMusicListActivity::class.java, bundle)
        }
    }

    private lateinit var rvSinger: HorRecyclerview
    private lateinit var progressView: HorScrollProgressView

    override fun getRootLayoutId(): Int = R.layout.activity_singer_list

    override fun bindPresenter(): SingleListPresenter = SingleListPresenter(this)

    override fun afterSetContentView(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(R.id.rvCategory).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = categoryAdapter
        }
        rvSinger = findViewById(R.id.rvSinger)
        rvSinger.setLayoutManager(2)
        rvSinger.adapter = singerAdapter
        progressView = findViewById(R.id.progressView)
        progressView.initPrority(rvSinger, 2)
        setLoadingView(findViewById<LoadingLayout>(R.id.loadingLayout))
    }

    override fun initListener() {
        rvSinger.setOnLoadMoreListener { mPresenter?.loadMore(singerAdapter.itemCount) }
    }

    override fun loadData() {
        setLoadStatus(LoadingLayout.STATUS_LOADING)
    }

    private fun onCategoryClick(data: CategoryBean) {
        // Items are compared by identity, so exactly one category ends up selected even if two
        // beans are equal.
        categoryAdapter.list.forEach { it.isSelect = it === data }
        // The whole list is redrawn because both the old and the new selection change.
        categoryAdapter.notifyDataSetChanged()
        setLoadStatus(LoadingLayout.STATUS_LOADING)
        mPresenter?.onClickOneCategory(data)
    }

    override fun updateOneCategoryData(data: List<CategoryBean>) {
        // The first category's flag is set before the page reaches the adapter so it draws
        // selected. An empty list selects nothing.
        data.firstOrNull()?.isSelect = true
        categoryAdapter.setPage(data, 0)
    }

    override fun updateUI(data: List<SingleInfoBean>, start: Int) {
        // Start 0 is a first page or a new category, so the progress view's earlier state is
        // cleared.
        if (start == 0) {
            progressView.clearData()
        }
        singerAdapter.setPage(data, start)
        rvSinger.setHasMore(data.isNotEmpty())
        rvSinger.loadMoreComplete()
        progressView.calculateHeight()
        setLoadStatus(if (singerAdapter.itemCount == 0) LoadingLayout.STATUS_EMPTY else LoadingLayout.STATUS_SUCCESS)
        // Only a fresh, non-empty list jumps back to the first item. A page loaded at 40 leaves
        // the scroll position alone.
        if (start == 0 && data.isNotEmpty()) {
            rvSinger.scrollToPosition(0)
        }
    }

    override fun onRequestError(throwable: Throwable) {
        setLoadStatus(LoadingLayout.STATUS_ERROR)
    }

    override fun onRequestErrorToSingerList(throwable: Throwable) {
        // The load-more state is ended so the end of the grid can ask again. The error state
        // appears only when no singer is shown at all.
        rvSinger.loadMoreComplete()
        if (singerAdapter.itemCount == 0) {
            setLoadStatus(LoadingLayout.STATUS_ERROR)
        }
    }

    /** Retry: the singers again if the categories are there, else the categories. */
    override fun reload() {
        super.reload()
        if (categoryAdapter.itemCount > 0) mPresenter?.refresh() else mPresenter?.doRefresh()
    }
}
