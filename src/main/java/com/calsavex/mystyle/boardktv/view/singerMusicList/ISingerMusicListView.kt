package com.calsavex.mystyle.boardktv.view.singerMusicList

import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView

/**
 * The calls the singer's song list presenter makes into its screen: the singer's name, a page of
 * songs with its start index, and one row to redraw.
 */
interface ISingerMusicListView : IBaseView {
    fun updateSingerName(name: String)
    fun updateUI(data: List<MusicBean>, start: Int)
    fun updateYiDian(pos: Int)
}
