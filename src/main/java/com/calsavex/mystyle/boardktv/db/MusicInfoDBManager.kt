/*
 * Keeps a local song table in step with cached song files, through a fresh MusicInfoDBHelper
 * opened and closed around each database call. Queries run either on the calling thread or on the
 * IO dispatcher with results passed back on the main thread. Saves after a download or a song pick
 * reuse the row with the same uid, else add one after the highest stored position. Each cleanup
 * pass sorts rows by position, keeps the top 100 whose lyric, accompaniment and original files all
 * exist, and deletes other rows and every unprotected file under the BoxKtv folder.
 */
package com.calsavex.mystyle.boardktv.db

import android.text.TextUtils
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.db.dbhelper.MusicInfoDBHelper
import com.calsavex.mystyle.boardktv.extension.ContextUtils
import com.calsavex.mystyle.boardktv.utils.FileUtils
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.calsavex.mystyle.boardktv.utils.MD5Util
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceConstants
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceFileUtil
import com.obtazo.library.util.FileUtil
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 说明：本地歌曲数据的数据库管理类
 * 1、提供了音频文件和数据的数据库管理操作。
 *
 */
class MusicInfoDBManager {
    internal var TAG = "MusicInfoDBManager"

    /**
     * Scope bound to the main dispatcher, so every coroutine launched from it, and every callback
     * it runs, is on the main thread; this class never cancels the scope.
     */
    private val uiDispatcher:CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main)
    }

    /**
     * Holds the latest local-data query so the next queryForLocalData call can cancel it.
     */
    internal var queryTask : Deferred<List<MusicBean>>? = null
    /**
     * Overwritten by each callback query and only awaited, never cancelled, so it refers to the
     * most recent one.
     */
    internal var mQureryTask : Deferred<List<MusicBean>>? = null

    /**
     * IO dispatcher used for all database and file work started from the main scope.
     */
    internal val bgDispatcher: CoroutineDispatcher by lazy {
        Dispatchers.IO
    }

    ///region 查询
    /**
     * 查询数据库中的歌曲列表
     */
    fun query() :MutableList<MusicBean>{
        // Blocks the calling thread for the whole query; the helper is closed before the list is
        // returned.
        val helper = MusicInfoDBHelper()
        val data = helper.query()
        helper.close()
        return data
    }

    /**
     * 在后台线程查询数据库中的歌曲列表，在主线程回调结果
     */
    fun query(result:((list: ArrayList<MusicBean>)->Unit)) : Job {
        return uiDispatcher.launch {
            // The async body runs on IO while the main-thread coroutine suspends on await, so the
            // main thread is not blocked.
            mQureryTask = async (bgDispatcher){
                val helper = MusicInfoDBHelper()
                val data = helper.query()
                helper.close()
                return@async data
            }

            result(mQureryTask?.await() as ArrayList<MusicBean>)
        }
    }

    /**
     * The map is passed to the helper unchanged; this class uses keys such as "uid", "singer" and
     * "songName" as column conditions.
     */
    fun query(query:HashMap<String, Any> , result:((list: ArrayList<MusicBean>)->Unit)) : Job {
        return uiDispatcher.launch {
            mQureryTask = async (bgDispatcher){
                val helper = MusicInfoDBHelper()
                val data = helper.query(query)
                helper.close()
                return@async data
            }

            result(mQureryTask?.await() as ArrayList<MusicBean>)
        }
    }

    /**
     * 根据歌手查询是否有歌曲
     */
    fun query(singer:String ): Boolean {
        // True when at least one row has this singer; runs on the calling thread.
        val condition = HashMap<String, Any>()
        condition["singer"] = singer
        val helper = MusicInfoDBHelper()
        val list = helper.query(condition)
        helper.close()
        return list.isNotEmpty()
    }

    /**
     * On an existing row only isYiDian and deviceSongsUid change, and other stored fields stay; a
     * new row is a copy of the bean, so the caller's object keeps its own position and saveTime.
     */
    fun addOrUpdateDataToYiDian(bean: MusicBean):Job
    {
        return uiDispatcher.launch {
            // Stored as a download is: a row of this uid takes the ordered state, else a new row
            // is placed after every stored row.
            withContext(bgDispatcher) {
                val helper = MusicInfoDBHelper()
                val condition = HashMap<String, Any>()
                condition["uid"] = bean.uid
                // Only the first row with this uid is used; any others are left as they are.
                val stored = helper.query(condition).firstOrNull()
                val result = if (stored != null) {
                    stored.isYiDian = bean.isYiDian
                    stored.deviceSongsUid = bean.deviceSongsUid
                    helper.saveOrUpdate(stored, false)
                } else {
                    helper.saveOrUpdate(bean.copy(position = nextPosition(helper), saveTime = System.currentTimeMillis()), false)
                }
                helper.close()
                LogUtils.i("已点歌曲保存：" + bean.songName + "-->" + bean.isYiDian + "-->" + result)
            }
        }
    }

    /**
     * One past the highest stored position, or 1 when the table is empty; for positions 3 and 7 it
     * gives 8. Reads every row on each call.
     */
    private fun nextPosition(helper: MusicInfoDBHelper): Int =
            (helper.query().maxOfOrNull { it.position } ?: 0) + 1

    /**
     * 下载数据保存到数据库中
     */
    fun addOrUpdateDataToDownload(bean:MusicBean){

        // Runs on the calling thread, unlike the song-pick save, which moves to IO.
        val helper = MusicInfoDBHelper()
        val condition = HashMap<String, Any>()
        condition["uid"] = bean.uid
        val data = helper.query(condition)
        if (data != null && data.size>0)
        {
            // Rows are checked again by uid in memory before the first match is chosen.
            val list = data.filter {
                it.uid == bean.uid
            }
            // 说明数据库中已经存在这条数据 只需要修改状态即可
            if(list.size>0)
            {
                // The first match is updated in place with every download field, so its position
                // and saveTime stay.
                val filterBean = list[0]
                filterBean.uid = bean.uid
                filterBean.filePath = bean.filePath
                filterBean.uid = bean.uid
                filterBean.localUrl = bean.localUrl
                filterBean.localOriginalPath = bean.localOriginalPath
                filterBean.originalPath = bean.originalPath
                filterBean.singer = bean.singer
                filterBean.lyricPath = bean.lyricPath
                filterBean.source = bean.source
                filterBean.hotNum = bean.hotNum
                filterBean.songName = bean.songName
                filterBean.fileName = bean.fileName
                filterBean.isYiDian = bean.isYiDian
                filterBean.deviceSongsUid = bean.deviceSongsUid
                filterBean.requestEntrance = bean.requestEntrance
                // Duration is stored as its string form.
                filterBean.duration = bean.duration.toString()
                val result = helper.saveOrUpdate(filterBean,false)

                helper.close()

                LogUtils.i("音频下载后 该数据已经在数据库中存在了，直接修改状态："+filterBean.toString()+"-->"+result)

            }
            else
            {
                // The new row is built field by field from the bean, so the caller's object is not
                // saved itself.
                val newBean = MusicBean()
                newBean.uid = bean.uid
                newBean.filePath = bean.filePath
                newBean.lyricPath = bean.lyricPath
                newBean.uid = bean.uid
                newBean.lyricPath = bean.lyricPath

                newBean.source = bean.source
                newBean.hotNum = bean.hotNum
                newBean.localUrl = bean.localUrl
                newBean.localOriginalPath = bean.localOriginalPath
                newBean.originalPath = bean.originalPath
                newBean.fileName = bean.fileName
                newBean.singer = bean.singer
                newBean.songName = bean.songName
                newBean.isYiDian = bean.isYiDian

                newBean.deviceSongsUid = bean.deviceSongsUid
                // A new row is placed after every stored row, so the newest song has the highest
                // position.
                newBean.position = nextPosition(helper)
                newBean.requestEntrance = bean.requestEntrance
                newBean.duration = bean.duration.toString()
                // saveTime records when the row was first stored; the update branch keeps the old
                // value.
                newBean.saveTime = System.currentTimeMillis()
                val result = helper.saveOrUpdate(newBean,false)

                helper.close()

                LogUtils.i("音频下载后 该数据在数据库中不存在，直接保存："+result)

            }
        }else{
            // Nothing was found for this uid, so a new row is placed after every stored row.
            val newBean = MusicBean()
            newBean.uid = bean.uid
            newBean.filePath = bean.filePath
            newBean.uid = bean.uid
            newBean.lyricPath = bean.lyricPath
            newBean.source = bean.source
            newBean.hotNum = bean.hotNum
            newBean.localUrl = bean.localUrl
            newBean.localOriginalPath = bean.localOriginalPath
            newBean.originalPath = bean.originalPath
            newBean.singer = bean.singer
            newBean.songName = bean.songName
            newBean.isYiDian = bean.isYiDian
            newBean.deviceSongsUid = bean.deviceSongsUid
            newBean.position = nextPosition(helper)
            newBean.fileName = bean.fileName
            newBean.requestEntrance = bean.requestEntrance
            newBean.duration = bean.duration.toString()
            newBean.saveTime = System.currentTimeMillis()
            val result = helper.saveOrUpdate(newBean,false)

            helper.close()

            LogUtils.i("音频下载后 该数据在数据库中不存在，直接保存："+result)
        }

        // Cleanup is started on IO and not awaited; it removes any row, this one included, whose
        // lyric, accompaniment or original file is missing from the cache.
        doClearAudio()
    }
    ///endregion

    ///region 查询本地的数据，对数据的有效性进行验证
    /**
     * 查询本地音频文件存在的歌曲数据
     */
    fun queryForLocalData(result:((list: List<MusicBean>)->Unit)) : Job {
        return uiDispatcher.launch {
            LogUtils.i(TAG,"查询本地数据queryForLocalData")
            // Cancelling the previous async makes an earlier pending call's await fail with a
            // cancellation, so only the latest call delivers its result to the callback.
            queryTask?.cancel()

            // Cleanup runs first, on the same IO coroutine, so the list is read after stale rows
            // are gone.
            queryTask = async (bgDispatcher){
                doClearAudioDetail()
                val helper = MusicInfoDBHelper()
                val data = helper.query()

                val musicList =  ArrayList<MusicBean>()
                for (i in 0 until data.size)
                {
                    val bean = data[i]
                    // A row is returned only when localUrl is non-empty and names an existing
                    // file.
                    if (!TextUtils.isEmpty(bean.localUrl) && File(bean.localUrl).exists())
                    {
                        musicList.add(bean)
                    }
                }

                helper.close()
                return@async musicList
            }

            queryTask?.run {
                // If a newer call has cancelled this task, await throws a cancellation and the
                // callback is skipped.
                result(await())
            }
        }
    }
    ///endregion

    /**
     * 删除一条数据库数据
     */
    fun delete(it:MusicBean)
    {
        LogUtils.i(TAG, "删除数据" + " 删除一条数据：" + it.toString())

        // The cached name is the MD5 of the stored path plus its extension, so a path ending
        // ".lrc" maps to that hash plus ".lrc". Each path must contain a dot, since substring
        // starts at lastIndexOf.
        val lyricPath = it.lyricPath
        val postionLeft = lyricPath.lastIndexOf(".")
        val md5Path = MD5Util.MD5(lyricPath)
        val extend = lyricPath.substring(postionLeft, lyricPath.length)
        val value = md5Path + extend
        val lycicPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_LYRICS, value)
        val lycicFile = File(lycicPath)
        if (lycicFile.exists()) {
            FileUtils.deleteFile(lycicFile)
        }

        // The accompaniment path is mapped the same way into the audio folder.
        val filePath = it.filePath
        val postionLeft2 = filePath.lastIndexOf(".")
        val md5Path2 = MD5Util.MD5(filePath)
        val extend2 = filePath.substring(postionLeft2, filePath.length)
        val value2 = md5Path2 + extend2
        val audioPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_AUDIO, value2)
        val audioFile = File(audioPath)
        if (audioFile.exists()) {
            FileUtils.deleteFile(audioFile)
        }

        // The original track also lives in the audio folder, under its own hash.
        val originalPath = it.originalPath
        val postionLeft3 = originalPath.lastIndexOf(".")
        val md5Path3 = MD5Util.MD5(originalPath)
        val extend3 = originalPath.substring(postionLeft3, originalPath.length)
        val value3 = md5Path3 + extend3
        val audioOriginalPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_AUDIO, value3)
        val audioOriginalFile = File(audioOriginalPath)
        if (audioOriginalFile.exists()) {
            FileUtils.deleteFile(audioOriginalFile)
        }

        // 删除数据库中的此歌的信息
        val helper = MusicInfoDBHelper()
        // A row is removed only when uid, singer and songName all match.
        val condition = HashMap<String,Any>()
        condition["uid"] = it.uid
        condition["singer"] = it.singer
        condition["songName"] = it.songName
        helper.delete(condition)
        helper.close()
    }

    /**
     * 在IO线程中清理多余的数据
     * 删除音频文件  删除歌词文件
     * 当保留的歌曲数量大于100首时  删除100首以后的数据（包括音频文件和歌词文件 和删除数据库记录）
     */
    fun doClearAudio():Job {
        // Each call makes its own IO scope, so the returned Job is the only handle for cancelling
        // the pass.
        return CoroutineScope(Dispatchers.IO).launch {
            doClearAudioDetail()
        }
    }

    /***
     * 正式的删除过程
     */
    fun doClearAudioDetail() {
        /**
         * 查询出所有的音频数据
         */
        LogUtils.i(TAG, "清除多余的音频数据")
        // Reads on the current thread; both callers in this class reach here on IO.
        val data = query()
        if (data != null) {
            LogUtils.i(TAG, "数据库有数据   直接清除缓存目录数据：:" + data.size)
            if (data.size > 1) {
                // Sorts by position from high to low, so positions 2, 9 and 5 become 9, 5 and 2,
                // and the most recently placed rows come first.
                data.sortWith(Comparator<MusicBean> { order1, order2 ->
                    (if (order1.position - order2.position > 0) -1 else if (order1.position == order2.position) 0 else 1)
                })
            }
            val needDeleteList = ArrayList<MusicBean>()
            val keepList = ArrayList<MusicBean>()
            val tagprotectedList = ArrayList<String>() // 保持的数据列表

            for (bean in data) {
                LogUtils.i(TAG, "数据库存储的数据：" + bean.songName + "-->" + bean.localUrl + "--》" + bean.localOriginalPath)
                // A row is kept only if its lyric, accompaniment and original files all exist; one
                // missing file marks it for deletion.
                var isCanKeep = true
                val lyricPath = bean.lyricPath

                val postionLeft = lyricPath.lastIndexOf(".")
                val md5Path = MD5Util.MD5(lyricPath)
                val extend = lyricPath.substring(postionLeft, lyricPath.length)
                val value = md5Path + extend
                val lycicPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_LYRICS, value)

                val lycicFile = File(lycicPath)
                isCanKeep = if (!lycicFile.exists()) false else isCanKeep

                LogUtils.i(TAG, "歌词文件：" + lycicFile.toString() + "-->" + lycicFile.exists() + "-->" + isCanKeep)
                val filePath = bean.filePath

                val postionLeft2 = filePath.lastIndexOf(".")
                val md5Path2 = MD5Util.MD5(filePath)
                val extend2 = filePath.substring(postionLeft2, filePath.length)
                val value2 = md5Path2 + extend2
                val audioPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_AUDIO, value2)

                val audioFile = File(audioPath)
                isCanKeep = if (!audioFile.exists()) false else isCanKeep

                LogUtils.i(TAG, "伴奏歌曲文件：" + audioFile.absolutePath + "-->" + isCanKeep)
                val originalPath = bean.originalPath

                val postionLeft3 = originalPath.lastIndexOf(".")
                val md5Path3 = MD5Util.MD5(originalPath)
                val extend3 = originalPath.substring(postionLeft3, originalPath.length)
                val value3 = md5Path3 + extend3
                val audioOriginalPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_AUDIO, value3)

                val audioOriginalFile = File(audioOriginalPath)
                isCanKeep = if (!audioOriginalFile.exists()) false else isCanKeep

                LogUtils.i(TAG, "原创歌曲文件：" + audioOriginalFile.absolutePath + "-->" + isCanKeep)

                // The singer folder is named after the singer, so rows with the same singer share
                // it.
                val singerPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_SINGER, bean.singer)
                if (isCanKeep) { // 保持不清除的数据
                    tagprotectedList.add(audioFile.absolutePath)
                    tagprotectedList.add(audioOriginalFile.absolutePath)
                    tagprotectedList.add(lycicFile.absolutePath)
                    // Only kept rows protect their files, their singer folder and the direct
                    // entries listed in it.
                    tagprotectedList.add(singerPath)


                    val singelList = FileUtils.listFilesInDir(singerPath)
                    if (singelList != null) {
                        for (file in singelList) {
                            tagprotectedList.add(file.absolutePath)
                        }
                    }
                    keepList.add(bean)
                } else {
                    needDeleteList.add(bean)
                }
            }
            LogUtils.i("需要删除/不需要删除的歌曲：" + needDeleteList.size + "-->" + keepList.size)

            // 超过一百首歌之后 需要删除，他们的所有音频文件和歌词文件
            val count = keepList.size
            // Only rows past the first 100 of the sorted list are deleted; with 105 kept rows at
            // positions 105 to 1, those at positions 5 to 1 go.
            if (count > 100) {
                for (i in 100 until count) {
                    val bean = keepList[i]
                    delete(bean)
                    LogUtils.i("一百首以上  清除除了100首以外的数据:" + bean.songName + "-->" + bean.position)
                }
            }


            // 删除不用需要保持的数据
            for (bean in needDeleteList) {
                // 删除本地和数据库对不上的数据
                delete(bean)
                LogUtils.i("删除本地和数据库对不上的数据:" + bean.songName)
            }

            // 删除缓存目录中多余的文件  音频缓存目录  歌词缓存目录  歌手缓存目录
            // 清除所有未被保护的文件
            val singelPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_SINGER, "")
            val lyricsPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_LYRICS, "")
            val audioPath = ResourceFileUtil.getFilePath(ContextUtils.context, ResourceConstants.PATH_AUDIO, "")
            // Lists the whole BoxKtv folder recursively, so files and subfolders at every depth
            // are candidates.
            val list = FileUtils.listFilesInDir(ResourceFileUtil.getFilePath(ContextUtils.context, "BoxKtv", ""), true)
            for (path in tagprotectedList) {
                LogUtils.i(TAG, "不能删除的文件路径:$path")
            }

            if (list != null) {
                val deleteList = list.filter {
                    // The three category folders are left out so the folders themselves stay.
                    singelPath != it.absolutePath && lyricsPath != it.absolutePath && audioPath != it.absolutePath
                }
                for (deteletFile in deleteList) {
                    val path = deteletFile.absolutePath
                    // Matching is by exact absolute path string; a file is deleted unless it
                    // appears in the protected list.
                    if (!tagprotectedList.contains(path)) {
                        deteletFile.delete()
                        LogUtils.i(TAG, "清除数据中不存在的数据:$path")
                    }
                }
            }
        } else {
            LogUtils.i(TAG, "数据库没有数据   直接清除缓存目录数据")
            // With no rows, the whole BoxKtv folder is emptied.
            FileUtil.cleanDirectory(File(ResourceFileUtil.getFilePath(ContextUtils.context, "BoxKtv", "")))
        }
    }
}
