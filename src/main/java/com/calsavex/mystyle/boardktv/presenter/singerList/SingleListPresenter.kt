/*
 * Drives a two-level list: first the categories, then a paged singer list for the selected
 * category. initData and doRefresh both load the categories. A non-empty category result selects
 * the first category, which resets the offset and requests its singers. An empty category result
 * sends an empty singer list at offset 0 instead. The selected category is kept in mData, which
 * must be set before any singer request can run.
 */
package com.calsavex.mystyle.boardktv.presenter.singerList

import android.os.Bundle

import com.calsavex.mystyle.boardktv.bean.CategoryBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.model.singerList.SingleListModel
import com.calsavex.mystyle.boardktv.view.singerList.ISingerListView
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter

class SingleListPresenter(mView: ISingerListView) : BasePresenter<ISingerListView>(mView) {

    private val mModel by lazy { SingleListModel() }

    override fun initData(bundle: Bundle?) {
        requestOneCategoryData()
    }

    fun requestOneCategoryData() {
        mModel.requestOneCategoryData(lifecycleOwner, {
            view?.onRequestError(it)
        }) {
            view?.updateOneCategoryData(it)
            if (it.size > 0) {
                onClickOneCategory(it[0])
            } else {
                view?.updateUI(ArrayList<SingleInfoBean>(), 0)
            }
        }
    }

    private var mData: CategoryBean? = null
    fun onClickOneCategory(data: CategoryBean) {
        mData = data
        refresh()
    }

    fun refresh() {
        start = 0
        requestToSingerList()
    }

    private var start: Int = 0
    fun loadMore(start: Int?) {
        if (start != null) {
            this.start = start
            requestToSingerList()
        }
    }

    fun requestToSingerList() {
        // If no category has been chosen yet, refresh and loadMore reach this point and do
        // nothing.
        mData?.let { data ->
            mModel.requestToSingleList(
                lifecycleOwner,
                uid = data.uid,
                start = start, {
                    view?.onRequestErrorToSingerList(it)
                }) {
                // The offset is read from the field when the reply arrives, not copied when the
                // request is made. So a refresh or loadMore sent in between changes the offset
                // this page is tagged with.
                view?.updateUI(it, start)
            }
        }
    }

    override fun doRefresh() {
        super.doRefresh()
        requestOneCategoryData()
    }

}
