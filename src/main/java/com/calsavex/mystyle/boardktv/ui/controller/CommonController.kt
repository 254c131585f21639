package com.calsavex.mystyle.boardktv.ui.controller

import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.application.MApplication
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.http.subscribeSafe
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.obtazo.library.manager.FileDownLoadManager
import com.obtazo.library.util.FileUtil
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * What several screens share: the local MVs played behind the karaoke lyrics, and the share link
 * of this box that the QR codes carry.
 */
object CommonController {
    private const val TAG = "CommonController"

    /**
     * Brings the MV folder in line with the list at Constants.MEDIA_MV: files no longer listed are
     * deleted, listed ones that are missing are downloaded (one after another, off the main thread).
     */
    @JvmStatic
    fun checkLocalMVPath() {
        HnRetrofit.api.mvList(Constants.MEDIA_MV)
                .subscribeOn(Schedulers.io())
                .subscribeSafe { urls ->
                    val dir = MApplication.getInstance().getMV_PATH()
                    val names = urls.map { FileUtil.getFilename(it) }
                    dir.listFiles()?.forEach {
                        if (it.name !in names && it.name.removeSuffix(".tmp") !in names) {
                            LogUtils.i(TAG, "删除不在列表中的MV:" + it.name)
                            it.delete()
                        }
                    }
                    for (url in urls) {
                        FileDownLoadManager.download(url, File(dir, FileUtil.getFilename(url)).path, null)
                    }
                }
    }

    /** The downloaded MVs, by name. */
    @JvmStatic
    fun getLocalMVs(): List<File> =
            MApplication.getInstance().getMV_PATH().listFiles { f -> f.isFile && !f.name.endsWith(".tmp") }
                    ?.sortedBy { it.name } ?: emptyList()

    @JvmStatic
    fun hasLocalMV(): Boolean = getLocalMVs().isNotEmpty()
}
