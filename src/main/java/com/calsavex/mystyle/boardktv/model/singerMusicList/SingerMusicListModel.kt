package com.calsavex.mystyle.boardktv.model.singerMusicList

import androidx.lifecycle.LifecycleOwner
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.db.MusicInfoDBManager
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.http.request
import com.calsavex.mystyle.boardktv.utils.LogUtils

class SingerMusicListModel {

    /** One page, from start, of the singer's songs, marked as this box has ordered them. */
    fun requestToMusicList(owner: LifecycleOwner?, singerName: String, start: Int, onError: (Throwable) -> Unit, onOk: (List<MusicBean>) -> Unit) {
        HnRetrofit.api.songList(Constants.getUid(), singerName, start).request(owner, onError, onOk)
    }

    /** Orders the song on this box, or takes it off the ordered list; data then shows the new state. */
    fun requestToAddOrRemoveHistory(owner: LifecycleOwner?, data: MusicBean, onOk: (MusicBean) -> Unit) {
        HnRetrofit.api.addOrRemoveSong(Constants.getUid(), Constants.app_id, data.uid).request(owner, {
            LogUtils.e("SingerMusicListModel", "已点失败：" + it.message)
        }) {
            data.isYiDian = it.isYiDian
            data.deviceSongsUid = it.deviceSongsUid
            MusicInfoDBManager().addOrUpdateDataToYiDian(data)
            onOk(data)
        }
    }
}
