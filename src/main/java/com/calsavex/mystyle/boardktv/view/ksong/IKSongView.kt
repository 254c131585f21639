package com.calsavex.mystyle.boardktv.view.ksong

import com.calsavex.mystyle.boardktv.bean.AdvertBean
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.SinglePicBean
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView
import com.fenteria.lyric.Lyric

/**
 * The karaoke screen as its presenter drives it.
 */
interface IKSongView : IBaseView {

    /** The screen's requests fail quietly (logged): the song plays on. */
    override fun onRequestError(throwable: Throwable) {
        LogUtils.e("IKSongView", "request failed: $throwable")
    }

    fun updateSongHint(hint: String)

    fun updateAdvBitmap(list: MutableList<AdvertBean>)

    /** A new song is coming: lyric, bars and play button are reset. */
    fun initLrcMusicData()

    fun updateLrcMusicData(lyricsReader: Lyric?, maxProgress: Int)

    fun loadlrcFail()

    fun updateAudioProgress(timeCurrent: String, timeAll: String, progress: Int)

    /** A page of the ordered songs asked for from [start]. */
    fun updatePlayMenu(mAllMusic: MutableList<MusicBean>, start: Int)

    /** The whole list of ordered songs. */
    fun updatePlayMenu(mAllMusic: MutableList<MusicBean>)

    fun updateArtistPic(pics: List<SinglePicBean>)

    fun updateSelectIndex(index: Int)

    fun removeSong(index: Int)

    fun isPlaying(isPlaying: Boolean)

    fun playOrPause(state: Boolean, data: MusicBean?)

    fun onUpdatePlayMusicType(isHavaOrigin: Boolean, playingOrigin: Boolean)

    fun showDownloadView(isShow: Boolean)

    fun updateDownLoadProgress(it: String)

    /** The queue is over: the screen closes. */
    fun onfinish()

    fun exitActivity()

    fun memoryInsufficient()

    fun closeNetworkDialog()

    fun showHintDialog(str: String, isStartTask: Boolean)

    /** Starts (or stops) flipping between the QR code and the adverts. */
    fun startShowTask(isShowTask: Boolean)

    /** The next song starts. */
    fun playNext()

    /** The song starts over. */
    fun restartPlay()
}
