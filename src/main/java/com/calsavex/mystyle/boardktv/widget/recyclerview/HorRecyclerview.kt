/*
 * Extends RecyclerView into a horizontal list that asks a listener for more data as the user nears
 * the end. When scrolling changes to dragging or idle, a check reads the last visible position
 * from the layout manager and the item count from the adapter. If few items remain and more data
 * is flagged, the check marks a load as running and calls the listener. The caller drives the
 * shared flags: setHasMore says whether another page exists, and loadMoreComplete clears the
 * loading flag so the next check can fire again.
 */
package com.calsavex.mystyle.boardktv.widget.recyclerview

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.obtazo.library.abs.AbsRecyclerAdapter
import com.obtazo.library.interfaces.AdapterInterface
import com.obtazo.library.interfaces.LoadMoreable
import com.obtazo.library.listener.OnLoadMoreListener

class HorRecyclerview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr),LoadMoreable {
    private val TAG= HorRecyclerview::class.java.simpleName
    private var mOnLoadMoreListener: OnLoadMoreListener? = null
    private var hasMore: Boolean = false
    private var isLoading: Boolean = false
    private var mAdapter: AbsRecyclerAdapter<*>? = null
    private var mNewState: Int = 0
    /**
     * Item count when the last load was requested. A new request needs the count to exceed it, so
     * repeated scroll events before new items arrive don't fire twice. It is cleared when
     * scrolling stops.
     */
    private var mLoadMoreBeforeItemCount=0
    private var mContext: Context? = null

    init {
        mContext = context
    }

    /**
     * Values below 1 are ignored. A value of 1 gives a horizontal linear list, and larger values
     * give a horizontal grid with that many rows.
     */
    fun setLayoutManager(spanCount:Int) {
        if (spanCount<1){
            return
        }
        mContext?.let{
            if (spanCount==1){
                layoutManager = LinearLayoutManager(it,LinearLayoutManager.HORIZONTAL,false)
            }else {
                layoutManager=GridLayoutManager(it,spanCount,HORIZONTAL,false)
            }
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        mNewState = state
        when(mNewState){
            RecyclerView.SCROLL_STATE_IDLE->{//scroll stop
                mLoadMoreBeforeItemCount=0
                canloadMore()
            }
            RecyclerView.SCROLL_STATE_DRAGGING->{//手动触摸
                canloadMore()
            }
        }
        LogUtils.i(TAG,"当前滑动状态："+mNewState)
    }

    private fun canloadMore(){
        val layoutManager=this.layoutManager
        if (layoutManager!=null) {
            var firstVisibleItemPosition=0
            var lastVisibleItemPosition=0
            // GridLayoutManager extends LinearLayoutManager, so grids take the first branch. For
            // StaggeredGridLayoutManager both positions stay 0.
            when(layoutManager){
                is GridLayoutManager->{
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                }
                is LinearLayoutManager->{
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                }
                is StaggeredGridLayoutManager->{
                    layoutManager.findFirstVisibleItemPositions(null)
                }
            }
            val adapter = this.adapter
            // An adapter must be set before scrolling, or this throws.
            val itemCount = adapter!!.itemCount
            LogUtils.i(TAG, "滑动过程中，第一个可见位置："+firstVisibleItemPosition+"--》"+lastVisibleItemPosition+"-->"+itemCount)
            // Returns while at least 5 items remain by this formula. With 20 items and last
            // visible 15, 20-15+1 is 6, so nothing loads; at last visible 17 it is 4, and the load
            // check runs.
            if (itemCount-lastVisibleItemPosition+1 >=5){
                LogUtils.i(TAG, "onScrolled 滑动过程中，不需要刷新：")
                return
            }
            if (itemCount>mLoadMoreBeforeItemCount){
                if (hasMore && !isLoading){
                    if (mOnLoadMoreListener!=null){
                        // Set before the call, as a listener may call loadMoreComplete at once.
                        isLoading=true
                        mOnLoadMoreListener?.onLoadMore(this)
                        mLoadMoreBeforeItemCount=itemCount
                    }
                }

                LogUtils.i(TAG, "onScrolled 滑动过程中，需要刷新：")
            }
        }else{
            LogUtils.i(TAG, "onScrolled 处于触摸/停止触摸中")
        }
    }
    override fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        mOnLoadMoreListener=onLoadMoreListener
    }

    override fun showProgress() {

    }

    override fun loadMoreComplete() {
        isLoading=false
    }

    override fun hideProgress() {

    }

    override fun setHasMore(hasMore: Boolean) {
        this.hasMore=hasMore
    }

    /**
     * Only adapters of the AbsRecyclerAdapter type are kept for getAbsAdapter. Any other adapter
     * is still shown but leaves the kept reference unchanged.
     */
    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        if (adapter is AbsRecyclerAdapter<*>){
            mAdapter=adapter
        }
        super.setAdapter(adapter)
    }
    override fun getAbsAdapter(): AdapterInterface<*>? {
        return mAdapter
    }
}
