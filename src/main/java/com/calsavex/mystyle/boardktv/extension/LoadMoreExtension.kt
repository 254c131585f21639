package com.calsavex.mystyle.boardktv.extension

import androidx.recyclerview.widget.RecyclerView
import com.calsavex.mystyle.boardktv.widget.recyclerview.LoadMoreVerticalGridView
import com.obtazo.library.abs.AbsRecyclerAdapter
import com.obtazo.library.interfaces.LoadMoreable
import com.obtazo.library.listener.OnLoadMoreListener

/**
 * Sets up a load-more list: its layout (spanCount 1 is a list, more a grid), an optional item
 * decoration, the adapter, and what to do when it asks for more.
 */
fun LoadMoreVerticalGridView.initAdapter(spanCount: Int, decoration: RecyclerView.ItemDecoration?, adapter: RecyclerView.Adapter<*>, onLoadMore: () -> Unit) {
    setLayoutManager(spanCount)
    if (decoration != null) {
        addItemDecoration(decoration)
    }
    this.adapter = adapter
    setOnLoadMoreListener(OnLoadMoreListener { onLoadMore() })
}

/**
 * Puts a page that was asked for from [start] into the adapter (the first page replaces the list,
 * later ones are added), lets the list ask again while pages come back non-empty, then calls
 * [finish].
 */
fun <T> LoadMoreable.loadMoreFinish(page: List<T>, start: Int, adapter: AbsRecyclerAdapter<T>, finish: () -> Unit) {
    if (start == 0) {
        adapter.list.clear()
    }
    adapter.list.addAll(page)
    adapter.notifyDataSetChanged()
    setHasMore(page.isNotEmpty())
    loadMoreComplete()
    finish()
}
