/*
 * Drives the karaoke screen from a queue of songs: initData fills the queue from the bundle or, in
 * local mode, from the database. playIndex stops the old song, downloads the new one's three files
 * in turn, stores it and hands it to KSongMediaPlayManager. The player calls back onPlayStart,
 * which starts a 500 ms progress tick and loads singer pictures, and onPlayComplete, which
 * advances or finishes the screen. mSongs, mIndex and mCurrent are the shared queue state, and
 * mMenuSongs is the play menu's own list, matched to the queue by uid. Download callbacks compare
 * their song with mCurrent by identity, and screen controls wait for mLoaded.
 */
package com.calsavex.mystyle.boardktv.presenter.ksong

import android.graphics.Bitmap
import android.os.Bundle
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.application.MApplication
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.SinglePicBean
import com.calsavex.mystyle.boardktv.db.MusicInfoDBManager
import com.calsavex.mystyle.boardktv.db.SingerPicDBManager
import com.calsavex.mystyle.boardktv.extension.ContextUtils
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.http.request
import com.calsavex.mystyle.boardktv.http.subscribeSafe
import com.calsavex.mystyle.boardktv.ui.activity.ScanQrActivity
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.calsavex.mystyle.boardktv.utils.MD5Util
import com.calsavex.mystyle.boardktv.utils.kugou.MediaUtil
import com.calsavex.mystyle.boardktv.view.ksong.IKSongView
import com.calsavex.mystyle.boardktv.widget.ksong.manager.KSongMediaPlayManager
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceConstants
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceFileUtil
import com.calsavex.mystyle.ukids.base.basemvp.BasePresenter
import com.fenteria.lyric.Lyric
import com.fenteria.lyric.LyricController
import com.obtazo.library.manager.FileDownLoadManager
import com.obtazo.library.util.QRCodeUtil
import com.obtazo.library.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The karaoke screen: a queue of songs sung one after another. Each song's accompaniment,
 * original and lyric are downloaded into the song cache (as MusicInfoDBManager names them), the
 * song is stored, and it plays with its lyric; the box's ordered songs come from the server.
 */
class KSongPresenter(view: IKSongView) : BasePresenter<IKSongView>(view), KSongMediaPlayManager.OnPlayListener {
    private val TAG = "KSongPresenter"

    private val mMusicInfoDBManager = MusicInfoDBManager()
    private val mSingerPicDBManager = SingerPicDBManager()
    /**
     * The presenter passes itself as the listener, so onPlayStart and onPlayComplete arrive here.
     */
    private val mPlayManager = KSongMediaPlayManager(this)

    /** The queue; mIndex is the song loading or playing. */
    private val mSongs = mutableListOf<MusicBean>()
    /**
     * -1 means no song is chosen yet, so nextHint looks at index 0; for example, with a two-song
     * queue the hint names the first song.
     */
    private var mIndex = -1
    private var mCurrent: MusicBean? = null
    /** The ordered songs as the play menu shows them. */
    private val mMenuSongs = mutableListOf<MusicBean>()
    /**
     * "-1" when the bundle has no cmd; in this class it is only logged.
     */
    private var mCmd = "-1"
    /**
     * In local mode the queue comes from the database and loadMore builds the menu from the queue
     * instead of the server.
     */
    private var mIsLocal = false
    /** The current song's files are in and the player has it. */
    private var mLoaded = false
    private var mLyric: Lyric? = null
    /** Paused because the screen went to the background, not by the user. */
    private var mPausedBySystem = false
    /**
     * The 500 ms progress tick; onPlayStart disposes any old one before it starts a new one, and
     * stopCurrent ends it.
     */
    private var mProgressTask: Disposable? = null
    /**
     * URLs of the current song's downloads in flight, kept so stopCurrent can cancel them.
     */
    private val mDownloadUrls = mutableListOf<String>()

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        @Suppress("UNCHECKED_CAST")
        val data = bundle?.getSerializable("data") as? List<MusicBean> ?: emptyList()
        mCmd = bundle?.getString("cmd") ?: "-1"
        mIsLocal = bundle?.getBoolean("isLocal") ?: false
        LogUtils.i(TAG, "initData:$mCmd-->$mIsLocal-->$data")
        // Adverts are requested in both modes, before the queue is built.
        requestAdvert()
        // If the chosen song is not among the local ones, indexOfFirst gives -1, and maxOf then
        // starts the queue at 0.
        if (mIsLocal) {
            // The local songs whose files are all in, starting from the chosen one.
            mMusicInfoDBManager.queryForLocalData { list ->
                setQueue(list, maxOf(0, list.indexOfFirst { it.uid == data.firstOrNull()?.uid }))
            }
        } else {
            // Network mode plays the passed list in order from its first song.
            setQueue(data, 0)
        }
    }

    private fun setQueue(list: List<MusicBean>, start: Int) {
        mSongs.clear()
        mSongs.addAll(list)
        // With nothing to play, the hint and the dialog both say there is no next song, and
        // playback never starts.
        if (mSongs.isEmpty()) {
            view?.updateSongHint(nextHint())
            view?.showHintDialog(ContextUtils.getString(R.string.ksong_no_next_song), false)
            return
        }
        playIndex(start)
    }

    ///region the song
    private fun playIndex(index: Int) {
        // The old song stops first, which cancels its downloads and tick, before mCurrent moves
        // on.
        stopCurrent()
        mIndex = index
        val bean = mSongs[index]
        // From here on, download callbacks of the previous song fail the identity check against
        // mCurrent and do nothing.
        mCurrent = bean
        // Cleared so onPlayStart cannot show the previous song's lyric.
        mLyric = null
        view?.initLrcMusicData()
        view?.updateSongHint(nextHint())
        selectPlaying()
        // Storage is checked before any download; without room nothing is fetched and the song
        // never loads.
        if (!MApplication.isSdcardEnough(ContextUtils.context)) {
            view?.memoryInsufficient()
            return
        }
        view?.showDownloadView(true)
        // The order matters: onFilesReady reads paths[0] as the accompaniment, paths[1] as the
        // original and paths[2] as the lyric.
        val files = listOf(bean.filePath to ResourceConstants.PATH_AUDIO, bean.originalPath to ResourceConstants.PATH_AUDIO,
                bean.lyricPath to ResourceConstants.PATH_LYRICS)
        download(bean, files, 0, mutableListOf())
    }

    /** The cache file of a remote path: the MD5 of the path plus its extension. */
    private fun localPath(url: String, dir: String): String =
            ResourceFileUtil.getFilePath(ContextUtils.context, dir, MD5Util.MD5(url) + url.substring(url.lastIndexOf(".")))

    /** Downloads the song's files one after another; progress counts over all of them. */
    private fun download(bean: MusicBean, files: List<Pair<String, String>>, i: Int, paths: MutableList<String>) {
        // All files are in once i reaches the list size; paths then holds one local path per file,
        // in list order.
        if (i == files.size) {
            onFilesReady(bean, paths)
            return
        }
        val url = files[i].first
        // The URL is recorded before the download starts, so a song change in the meantime can
        // cancel it.
        mDownloadUrls.add(url)
        FileDownLoadManager.download(url, localPath(url, files[i].second), object : FileDownLoadManager.DownloadObserver() {
            override fun onDownloadFinish(url: String, path: File) {
                if (bean !== mCurrent) return
                paths.add(path.path)
                // The next download starts only from this callback, so files load strictly one
                // after another.
                download(bean, files, i + 1, paths)
            }

            override fun onDownloadInProgress(url: String, percent: Int) {
                if (bean !== mCurrent) return
                // Example: with 3 files and the second one (i = 1) at 50%, the progress is (100 +
                // 50) / 3 = 50.
                val progress = (i * 100 + percent) / files.size
                view?.updateDownLoadProgress(String.format(ContextUtils.getString(R.string.audio_load_progress), progress.toString()) + "%")
            }

            // A failure ends the chain, because no further download is started; the song stays
            // unloaded and its URLs wait for stopCurrent.
            override fun onDownloadFail(url: String, errorCode: Int, errorString: String) {
                if (bean !== mCurrent) return
                LogUtils.e(TAG, "下载失败:$url-->$errorCode")
                view?.showDownloadView(false)
                view?.showHintDialog(ContextUtils.getString(R.string.ksong_download_fail), true)
            }
        })
    }

    private fun onFilesReady(bean: MusicBean, paths: List<String>) {
        // All downloads are done, so there is nothing left for stopCurrent to cancel.
        mDownloadUrls.clear()
        bean.localUrl = paths[0]
        bean.localOriginalPath = paths[1]
        // The database write runs on IO and is not awaited, so playback does not wait for it.
        CoroutineScope(Dispatchers.IO).launch { mMusicInfoDBManager.addOrUpdateDataToDownload(bean) }
        view?.showDownloadView(false)
        val lyricController = LyricController(null)
        // A lyric that fails to parse leaves mLyric null, and onPlayStart then reports
        // loadlrcFail.
        mLyric = if (lyricController.setCurrentLyric(File(paths[2]))) lyricController.currentLyric else null
        // If the player refuses the song, mLoaded stays false, so every screen control that checks
        // it does nothing.
        if (!mPlayManager.play(bean)) {
            view?.showHintDialog(ContextUtils.getString(R.string.ksong_download_fail), true)
            return
        }
        mLoaded = true
    }

    override fun onPlayStart() {
        // Without a current song the callback does nothing.
        val bean = mCurrent ?: return
        val duration = mPlayManager.duration
        view?.updateLrcMusicData(mLyric, duration)
        if (mLyric == null) {
            view?.loadlrcFail()
        }
        view?.onUpdatePlayMusicType(mPlayManager.hasOriginal, mPlayManager.isOriginal)
        // After a system pause, the playing state is left unshown.
        if (!mPausedBySystem) {
            showPlaying(true)
        }
        mProgressTask?.dispose()
        // The first tick comes at once, then one every 500 ms on the main thread; subscribeSafe
        // logs any error a tick throws instead of crashing.
        mProgressTask = Observable.interval(0, 500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribeSafe { tick() }
        // Pictures are loaded for each song that starts.
        showSingerPic(bean)
    }

    override fun onPlayComplete() {
        // Example: with 3 songs and mIndex 2, 3 < 3 is false, so the player stops and the screen
        // finishes.
        if (mIndex + 1 < mSongs.size) {
            playNext()
        } else {
            stopCurrent()
            view?.onfinish()
        }
    }

    private fun tick() {
        val position = mPlayManager.currentPosition
        // The raw position goes to the seek bar, and both times go as formatted text.
        view?.updateAudioProgress(MediaUtil.parseTimeToString(position), MediaUtil.parseTimeToString(mPlayManager.duration), position)
    }

    private fun showPlaying(playing: Boolean) {
        view?.playOrPause(playing, mCurrent)
        view?.isPlaying(playing)
    }

    /**
     * This leaves mCurrent and mIndex as they are; only playIndex or cleardata changes them.
     */
    private fun stopCurrent() {
        mProgressTask?.dispose()
        mProgressTask = null
        mPlayManager.stop()
        mDownloadUrls.forEach { FileDownLoadManager.stopDownload(it) }
        mDownloadUrls.clear()
        mLoaded = false
        mPausedBySystem = false
    }

    private fun nextHint(): String = if (mIndex + 1 < mSongs.size)
        String.format(ContextUtils.getString(R.string.ksong_next_song), mSongs[mIndex + 1].songName)
    else ContextUtils.getString(R.string.ksong_no_next_song)

    /** Marks the song playing in the play menu. */
    private fun selectPlaying() {
        // The menu index is found by uid because the menu list and the queue can differ in order
        // and content; if the song is not found, the selection stays as it is.
        val index = mMenuSongs.indexOfFirst { it.uid == mCurrent?.uid }
        if (index >= 0) {
            view?.updateSelectIndex(index)
        }
    }
    ///endregion

    ///region the screen's calls
    fun getErCodeBtimap(result: (bitmap: Bitmap) -> Unit): Job = CoroutineScope(Dispatchers.Main).launch {
        // The 503 by 503 image is built on IO and handed back on the main thread; the returned Job
        // lets the caller cancel it.
        result(withContext(Dispatchers.IO) { QRCodeUtil.createImage(ScanQrActivity.getStringFromQRCode(), 503, 503) })
    }

    fun seekToMusic(isFromUser: Boolean, progress: Int) {
        // Seeks are ignored until the song has loaded.
        if (!mLoaded) return
        LogUtils.i(TAG, "seekToMusic:$isFromUser-->$progress")
        mPlayManager.seekTo(progress)
        // The tick is run at once so the progress shows the new position without waiting up to 500
        // ms.
        tick()
    }

    fun setVolume(volume: Int) {
        mPlayManager.volume = volume
    }

    fun getVolume(): Int = mPlayManager.volume

    fun pauseMusic() {
        // Only a song that is playing is paused here, so resumeMusic later resumes just what this
        // call paused and never a pause the user chose.
        if (mLoaded && mPlayManager.isPlaying) {
            mPlayManager.pause()
            mPausedBySystem = true
            showPlaying(false)
        }
    }

    fun resumeMusic() {
        // Resumes only after pauseMusic; a pause by the user stays in place.
        if (mLoaded && mPausedBySystem) {
            mPausedBySystem = false
            mPlayManager.resume()
            showPlaying(true)
        }
    }

    fun playOrPause() {
        if (!mLoaded) return
        // A user action clears the system flag, so a later resumeMusic cannot undo the user's
        // pause.
        mPausedBySystem = false
        if (mPlayManager.isPlaying) mPlayManager.pause() else mPlayManager.resume()
        // isPlaying is read after the call, so the view shows the new state.
        showPlaying(mPlayManager.isPlaying)
    }

    fun playNext() {
        // At the last song, only the dialog shows and the queue stays unchanged.
        if (mIndex + 1 < mSongs.size) {
            playIndex(mIndex + 1)
            view?.playNext()
        } else {
            view?.showHintDialog(ContextUtils.getString(R.string.ksong_no_next_song), false)
        }
    }

    fun restartPlay() {
        if (!mLoaded) return
        // The song starts over from 0 and, if it was paused, it resumes.
        mPlayManager.seekTo(0)
        if (!mPlayManager.isPlaying) {
            mPausedBySystem = false
            mPlayManager.resume()
            showPlaying(true)
        }
        view?.restartPlay()
        tick()
    }

    fun originalOrAccompanySwitch() {
        if (!mLoaded) return
        // The switch changes only which track the player uses; the position stays as it is.
        mPlayManager.isOriginal = !mPlayManager.isOriginal
        view?.onUpdatePlayMusicType(mPlayManager.hasOriginal, mPlayManager.isOriginal)
    }

    /** The ordered songs from the first page on. */
    fun updateAllMusicList() = loadMore(0)

    /** The page of ordered songs from [start] (local mode: the local queue, in one page). */
    fun loadMore(start: Int) {
        if (mIsLocal) {
            // Local mode gives the whole queue as page 0 and an empty list for any later page; for
            // example, start 0 gives a copy of mSongs, and start 20 gives nothing.
            val page = if (start == 0) mSongs.toMutableList() else mutableListOf()
            onMenuPage(page, start)
            return
        }
        HnRetrofit.api.orderedSongs(Constants.getUid(), start).request(lifecycleOwner, { view?.onRequestError(it) }) {
            onMenuPage(it.toMutableList(), start)
        }
    }

    private fun onMenuPage(page: MutableList<MusicBean>, start: Int) {
        // The first page replaces the menu and later pages add to it; the playing song is marked
        // only after page 0.
        if (start == 0) {
            mMenuSongs.clear()
        }
        mMenuSongs.addAll(page)
        view?.updatePlayMenu(page, start)
        if (start == 0) {
            selectPlaying()
        }
    }

    fun reportPlayStatus(uid: String, status: String) {
        // With no owner, the report is not bound to a lifecycle and can finish after the screen
        // closes; a failure is only logged.
        HnRetrofit.api.reportPlayStatus(Constants.getUid(), uid, status).request(null, { LogUtils.e(TAG, "播放状态上报失败:$it") }) {}
    }

    fun requestToError(reason: String, isShowHint: Boolean) {
        // Nothing is reported without a current song.
        val bean = mCurrent ?: return
        HnRetrofit.api.reportSongError(Constants.getUid(), bean.uid, reason).request(null, { view?.onRequestError(it) }) {
            if (isShowHint) {
                ToastUtil.showOkToast(ContextUtils.getString(R.string.ksong_report_thanks))
            }
        }
    }

    /** A command from the phone: the ordered songs are the server's now. */
    fun localToNetWork() {
        // Only the flag changes; from now on loadMore asks the server.
        mIsLocal = false
    }

    /** The ordered songs changed: they follow the song playing, and the play menu shows them. */
    fun refresh() {
        // The playing song stays at the head of the queue with the server's other songs after it.
        // For example, if B plays and the server returns [A, B, C], the queue becomes [B, A, C]
        // with mIndex 0, and the menu shows [A, B, C].
        HnRetrofit.api.orderedSongs(Constants.getUid(), 0).request(lifecycleOwner, { view?.onRequestError(it) }) { list ->
            val current = mCurrent
            mSongs.clear()
            if (current != null) {
                mSongs.add(current)
            }
            mSongs.addAll(list.filter { it.uid != current?.uid })
            mIndex = if (current != null) 0 else -1
            view?.updateSongHint(nextHint())
            mMenuSongs.clear()
            mMenuSongs.addAll(list)
            view?.updatePlayMenu(list.toMutableList())
            selectPlaying()
            // If nothing was playing, the first song of the new list starts.
            if (current == null && mSongs.isNotEmpty()) {
                playIndex(0)
            }
        }
    }

    /** Sings the song now. */
    fun yanChang(bean: MusicBean) {
        // Choosing the song that is already playing restarts it.
        if (bean.uid == mCurrent?.uid) {
            restartPlay()
            return
        }
        // An existing copy is moved rather than added twice. For example, with [A, B, C, D] and
        // mIndex 2 (C), singing A removes it, so mIndex becomes 1; A is inserted at 2, giving [B,
        // C, A, D], and playNext plays A.
        val old = mSongs.indexOfFirst { it.uid == bean.uid }
        if (old >= 0) {
            mSongs.removeAt(old)
            if (old < mIndex) mIndex--
        }
        mSongs.add(mIndex + 1, bean)
        playNext()
    }

    /** The song was taken off the ordered songs: off the menu and the queue; if it plays, the next one does. */
    fun delete(bean: MusicBean) {
        // The menu and the queue are searched on their own, since a song can be in one and not the
        // other.
        val menuIndex = mMenuSongs.indexOfFirst { it.uid == bean.uid }
        if (menuIndex >= 0) {
            mMenuSongs.removeAt(menuIndex)
            view?.removeSong(menuIndex)
        }
        val index = mSongs.indexOfFirst { it.uid == bean.uid }
        if (index < 0) return
        mSongs.removeAt(index)
        when {
            // A later song: only the next-song hint can change.
            index > mIndex -> view?.updateSongHint(nextHint())
            // An earlier song: the index shifts down so it still points at the same song.
            index < mIndex -> mIndex--
            else -> {
                // The playing song was removed, so mIndex is stepped back and onPlayComplete plays
                // the song that moved into its slot. For example, [A, B, C] with B playing becomes
                // [A, C] with mIndex 0, and C plays; if B was last, the screen finishes.
                mIndex--
                onPlayComplete()
            }
        }
    }

    /**
     * The playback and the queue are cleared, while mMenuSongs is kept.
     */
    fun cleardata() {
        stopCurrent()
        mSongs.clear()
        mIndex = -1
        mCurrent = null
    }
    ///endregion

    private fun requestAdvert() {
        HnRetrofit.api.ksongAdverts(Constants.app_id).request(lifecycleOwner, { view?.onRequestError(it) }) {
            // An empty advert list leaves the advert view and its show task untouched.
            if (it.isNotEmpty()) {
                view?.updateAdvBitmap(it.toMutableList())
                view?.startShowTask(true)
            }
        }
    }

    /** The singer's stored pictures, then the server's, downloaded into the singer's folder and stored. */
    private fun showSingerPic(bean: MusicBean) {
        // showStored runs once at the start and again after each downloaded picture is saved, so
        // the view grows as pictures arrive.
        val showStored = {
            mSingerPicDBManager.query(hashMapOf<String, Any>("singer" to bean.singer)) {
                // If the song changed meanwhile, the old singer's pictures are not shown.
                if (bean === mCurrent) view?.updateArtistPic(it)
            }
        }
        showStored()
        HnRetrofit.api.singerPics(bean.singer).request(lifecycleOwner, { view?.onRequestError(it) }) { pics ->
            for (pic in pics) {
                val name = MD5Util.MD5(pic.downUrl) + pic.downUrl.substring(pic.downUrl.lastIndexOf("."))
                // Each singer gets a folder of its own, and file names are built the same way as
                // localPath builds them.
                val path = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_SINGER + "/" + bean.singer, name)
                FileDownLoadManager.download(pic.downUrl, path, object : FileDownLoadManager.DownloadObserver() {
                    override fun onDownloadFinish(url: String, file: File) {
                        // The database save runs on IO; the view is then refreshed on the main
                        // thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                mSingerPicDBManager.onSaveOrDeleteDataToDB(SinglePicBean(bean.singer, url, file.path))
                            }
                            showStored()
                        }
                    }
                })
            }
        }
    }
}
