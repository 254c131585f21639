package com.calsavex.mystyle.boardktv.widget.recyclerview

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtazo.library.abs.AbsRecyclerAdapter
import com.obtazo.library.interfaces.AdapterInterface
import com.obtazo.library.interfaces.LoadMoreable
import com.obtazo.library.listener.OnLoadMoreListener

/**
 * Vertical twin of HorRecyclerview: a list (one column) or grid that asks its OnLoadMoreListener
 * for more items when scrolling nears the end, one request at a time until loadMoreComplete.
 */
class LoadMoreVerticalGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr), LoadMoreable {
    private var mOnLoadMoreListener: OnLoadMoreListener? = null
    private var hasMore: Boolean = false
    private var isLoading: Boolean = false
    private var mAdapter: AbsRecyclerAdapter<*>? = null
    private var mLoadMoreBeforeItemCount = 0

    /** 1 gives a vertical list, more gives a vertical grid of that many columns. */
    fun setLayoutManager(spanCount: Int) {
        if (spanCount < 1) {
            return
        }
        layoutManager = if (spanCount == 1) LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        else GridLayoutManager(context, spanCount, VERTICAL, false)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE) {
            mLoadMoreBeforeItemCount = 0
            canloadMore()
        } else if (state == SCROLL_STATE_DRAGGING) {
            canloadMore()
        }
    }

    private fun canloadMore() {
        val layoutManager = this.layoutManager as? LinearLayoutManager ?: return
        val itemCount = adapter?.itemCount ?: return
        // Asks for more when fewer than five items are left below the last visible one.
        if (itemCount - layoutManager.findLastVisibleItemPosition() + 1 >= 5) {
            return
        }
        if (itemCount > mLoadMoreBeforeItemCount && hasMore && !isLoading && mOnLoadMoreListener != null) {
            mLoadMoreBeforeItemCount = itemCount
            isLoading = true
            mOnLoadMoreListener?.onLoadMore(this)
        }
    }

    override fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        mOnLoadMoreListener = onLoadMoreListener
    }

    override fun showProgress() {
    }

    override fun loadMoreComplete() {
        isLoading = false
    }

    override fun hideProgress() {
    }

    override fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        mAdapter = adapter as? AbsRecyclerAdapter<*>
        super.setAdapter(adapter)
    }

    override fun getAbsAdapter(): AdapterInterface<*>? {
        return mAdapter
    }
}
