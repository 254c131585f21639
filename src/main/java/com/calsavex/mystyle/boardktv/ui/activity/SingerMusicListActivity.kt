/*
 * Shows one singer's songs as a paged grid of ROWS rows, filled by SingerMusicListPresenter
 * through ISingerMusicListView. Pages arrive through updateUI with their start index, and reaching
 * the end asks for the page after the songs already shown. The singer's name arrives separately
 * through updateSingerName. Toggling a song's ordered state goes to the presenter with the row's
 * position, and updateYiDian redraws just that row.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.os.Bundle
import android.widget.TextView
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.adapter.ItemAdapter
import com.calsavex.mystyle.boardktv.base.baseView.BaseMvpNetworkActivity
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.presenter.singerMusicList.SingerMusicListPresenter
import com.calsavex.mystyle.boardktv.view.singerMusicList.ISingerMusicListView
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout
import com.calsavex.mystyle.boardktv.widget.recyclerview.HorRecyclerview
import com.calsavex.mystyle.boardktv.widget.seekbar.HorScrollProgressView

/**
 * A singer's songs in pages: OK on a song sings it, its "点歌" button puts it on the box's ordered
 * list (or takes it off) and the row then shows "已点".
 */
class SingerMusicListActivity : BaseMvpNetworkActivity<SingerMusicListPresenter>(), ISingerMusicListView {

    private val songAdapter = ItemAdapter<MusicBean>(R.layout.item_song) { view, data, pos ->
        view.findViewById<TextView>(R.id.tvSongName).apply {
            text = data.songName
            setOnClickListener { KSongActivity.open(data) }
        }
        view.findViewById<TextView>(R.id.tvYiDian).apply {
            // The label and the selected look both follow isYiDian: net_ordered when set,
            // net_order otherwise.
            setText(if (data.isYiDian) R.string.net_ordered else R.string.net_order)
            isSelected = data.isYiDian
            // The position passed is the one from this bind. The empty lambda means nothing extra
            // is done in this row when the presenter calls back.
            setOnClickListener { mPresenter?.addOrRemoveHistory(data, pos) {} }
        }
    }

    private lateinit var rvSong: HorRecyclerview
    private lateinit var progressView: HorScrollProgressView

    override fun getRootLayoutId(): Int = R.layout.activity_singer_music_list

    override fun bindPresenter(): SingerMusicListPresenter = SingerMusicListPresenter(this)

    override fun afterSetContentView(savedInstanceState: Bundle?) {
        rvSong = findViewById(R.id.rvSong)
        // ROWS is used for both the layout manager and the progress view so both get the same
        // count.
        rvSong.setLayoutManager(ROWS)
        rvSong.adapter = songAdapter
        progressView = findViewById(R.id.progressView)
        progressView.initPrority(rvSong, ROWS)
        setLoadingView(findViewById<LoadingLayout>(R.id.loadingLayout))
    }

    override fun initListener() {
        rvSong.setOnLoadMoreListener { mPresenter?.loadMore(songAdapter.itemCount) }
    }

    override fun loadData() {
        setLoadStatus(LoadingLayout.STATUS_LOADING)
    }

    override fun updateSingerName(name: String) {
        findViewById<TextView>(R.id.tvSingerName).text = name
    }

    override fun updateUI(data: List<MusicBean>, start: Int) {
        // The empty state depends on the whole adapter, so an empty last page after earlier songs
        // still shows success.
        songAdapter.setPage(data, start)
        rvSong.setHasMore(data.isNotEmpty())
        rvSong.loadMoreComplete()
        progressView.calculateHeight()
        setLoadStatus(if (songAdapter.itemCount == 0) LoadingLayout.STATUS_EMPTY else LoadingLayout.STATUS_SUCCESS)
    }

    override fun updateYiDian(pos: Int) {
        // Only that row is rebound, which reads isYiDian again for its label.
        songAdapter.notifyItemChanged(pos)
    }

    override fun onRequestError(throwable: Throwable) {
        setLoadStatus(LoadingLayout.STATUS_ERROR)
    }

    override fun reload() {
        super.reload()
        mPresenter?.refresh()
    }

    companion object {
        private const val ROWS = 4
    }
}
