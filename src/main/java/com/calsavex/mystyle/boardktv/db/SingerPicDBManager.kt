/*
 * Wraps SingerPicDBHelper to store and read SinglePicBean records. Each call opens a new helper,
 * runs one delete, save or query, and closes it. The callback query variants read on the IO
 * dispatcher inside a coroutine launched on the Main dispatcher, so the result lambda runs on the
 * main thread. mQureryTask holds the most recent such read.
 */
package com.calsavex.mystyle.boardktv.db

import com.calsavex.mystyle.boardktv.bean.SinglePicBean
import com.calsavex.mystyle.boardktv.db.dbhelper.SingerPicDBHelper
import com.calsavex.mystyle.boardktv.utils.LogUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SingerPicDBManager {
    private val TAG = "SingerPicDBManager"
    private val uiDispatcher: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }
    internal val bgDispatcher: CoroutineDispatcher by lazy { Dispatchers.IO }

    /**
     * Each callback query overwrites this, and an earlier pending read is not cancelled.
     */
    var mQureryTask: Deferred<List<SinglePicBean>>? = null

    // Removes any stored row with the same download URL, then saves the bean.
    fun onSaveOrDeleteDataToDB(bean: SinglePicBean) {
        val helper = SingerPicDBHelper()
        val query = HashMap<String, Any>()
        query.put("downUrl", bean.downUrl)
        val delete = helper.delete(query)
        LogUtils.i(TAG, "加入数据之前删除数据：$delete")
        val saveOrUpdate = helper.saveOrUpdate(bean, false)
        helper.close()
        LogUtils.i(TAG, "将播放的数据插入到数据库表：$saveOrUpdate-->${bean.toString()}")
    }

    /**
     * Blocking variant that runs the read on the caller's thread.
     */
    fun query(): List<SinglePicBean> {
        val db = SingerPicDBHelper()
        val query = db.query()
        db.close()
        return query
    }

    fun query(result: (ArrayList<SinglePicBean>)->Unit) = uiDispatcher.launch {
        mQureryTask = async(bgDispatcher) {
            val db = SingerPicDBHelper()
            val query = db.query()
            db.close()
            query
        }
        // Suspends the Main coroutine until the IO read finishes; the cast assumes the helper
        // returned an ArrayList.
        result(mQureryTask?.await() as ArrayList<SinglePicBean>)
    }

    fun query(query: HashMap<String, Any>, result: (ArrayList<SinglePicBean>) -> Unit)= uiDispatcher.launch {
        mQureryTask = async(bgDispatcher) {
            val db = SingerPicDBHelper()
            val query = db.query(query)
            db.close()
            query
        }

        result(mQureryTask?.await() as ArrayList<SinglePicBean>)
    }

    /**
     * Deletes with the given query map and discards the helper's return value.
     */
    fun delete(query: HashMap<String, Any>) {
        val db = SingerPicDBHelper()
        db.delete(query)
        db.close()
    }
}
