/*
 * Shows one singer's songs page by page. initData reads a SingleInfoBean stored under "data" in
 * the bundle, shows its singer name and loads the first page. With a null bundle, nothing is
 * requested. addOrRemoveHistory sends a song to the model. On reply, it hands the returned bean to
 * the caller first and then passes pos to the view's updateYiDian.
 */
package com.calsavex.mystyle.boardktv.presenter.singerMusicList

import android.os.Bundle

import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.model.singerMusicList.SingerMusicListModel
import com.calsavex.mystyle.boardktv.view.singerMusicList.ISingerMusicListView
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter

class SingerMusicListPresenter(mView: ISingerMusicListView) : BasePresenter<ISingerMusicListView>(mView) {

    private val mModel by lazy { SingerMusicListModel() }

    override fun initData(bundle: Bundle?) {
        if (bundle != null) {
            // The non-null cast throws if the key is missing or holds another type.
            mData = bundle.getSerializable("data") as SingleInfoBean
            mData?.let {
                view?.updateSingerName(it.singerName)
                refresh()
            }
        }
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

    private var mData: SingleInfoBean? = null
    private fun requestToSingerList() {
        mData?.let { data ->
            mModel.requestToMusicList(
                lifecycleOwner,
                singerName = data.singerName,
                start = start, {
                    // Like the offset in the success branch, start here is read when the callback
                    // runs.
                    if (start == 0) {
                        view?.onRequestError(it)
                    } else {
                        // load-more failed: end paging with an empty page
                        view?.updateUI(ArrayList(), start)
                    }
                }) {
                view?.updateUI(it, start)
            }
        }
    }

    fun addOrRemoveHistory(
        bean:MusicBean,
        pos:Int,
        result: (MusicBean) -> Unit
    ) {
        mModel.requestToAddOrRemoveHistory(
            lifecycleOwner,
            data = bean) { data ->
            result(data)
            view?.updateYiDian(pos)
        }
    }

    override fun doRefresh() {
        super.doRefresh()
        // Unlike refresh, this reloads at the current offset instead of going back to 0. It does
        // nothing if no singer was loaded from the bundle.
        requestToSingerList()
    }
}
