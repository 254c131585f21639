/*
 * Drives SingerMusicListPresenter against FakeApi. open() passes the singer in a Bundle: the
 * singer's name is shown, and its songs are fetched page by page with the device id.
 * addOrRemoveHistory orders a song. The presenter is expected to update the caller's bean from the
 * reply, then tell the view the list position. The tests check the events and the form bodies
 * sent.
 */
package com.calsavex.mystyle.boardktv.presenter.singerMusicList

import android.os.Bundle
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.http.FakeApi
import com.calsavex.mystyle.boardktv.http.FakeApi.Companion.waitFor
import com.calsavex.mystyle.boardktv.view.singerMusicList.ISingerMusicListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class SingerMusicListPresenterTest {
    private val api = FakeApi().start()
    private val events = mutableListOf<String>()
    private val presenter = SingerMusicListPresenter(object : ISingerMusicListView {
        override fun updateSingerName(name: String) { events += "name $name" }
        override fun updateUI(data: List<MusicBean>, start: Int) { events += "songs $start " + data.map { it.uid }.take(2) }
        override fun updateYiDian(pos: Int) { events += "yiDian $pos" }
        override fun onRequestError(throwable: Throwable) { events += "error" }
    }).apply { setLifecycleOwner(FakeApi.resumedOwner()) }

    @After
    fun tearDown() = api.server.shutdown()

    /**
     * The SingleInfoBean goes under the key "data", and its singerName drives both the name event
     * and the song query.
     */
    private fun open() = presenter.initData(Bundle().apply { putSerializable("data", SingleInfoBean(singerName = "歌手0")) })

    @Test
    fun songsInPagesAndOrderingASong() {
        open()
        // Two events: the singer's name and the first song page.
        waitFor { events.size == 2 }
        presenter.loadMore(20)
        waitFor { events.size == 3 }
        assertEquals(listOf("name 歌手0", "songs 0 [song0, song1]", "songs 20 [song20, song21]"), events)
        // The device id is URL-encoded here because it travels in a form body.
        val uid = URLEncoder.encode(Constants.getUid(), "UTF-8")
        // requests[0] is the first page, so index 1 is the loadMore call; "歌手0" appears
        // percent-encoded as UTF-8.
        assertEquals("song/list deviceId=$uid&singerName=%E6%AD%8C%E6%89%8B0&start=20", api.requests[1])

        val song = MusicBean(uid = "song0")
        var result: MusicBean? = null
        // Position 3 is passed through to updateYiDian unchanged.
        presenter.addOrRemoveHistory(song, 3) { result = it }
        waitFor { events.size == 4 }
        assertEquals("yiDian 3", events[3])
        // The callback gets the same instance, now holding isYiDian and deviceSongsUid from the
        // reply.
        assertTrue(result === song && song.isYiDian && song.deviceSongsUid == "d0")
        assertEquals("deviceSongs/addOrRemove deviceId=$uid&appId=${Constants.app_id}&songUid=song0", api.requests[2])
    }

    @Test
    fun errorOnFirstPageIsShownAndOnLaterPageEndsPaging() {
        // A bare path fails every offset of song/list.
        api.failing += "song/list"
        open()
        waitFor { events.size == 2 }
        presenter.loadMore(20)
        waitFor { events.size == 3 }
        // A failed first page shows "error", while a failed later page arrives as an empty page at
        // offset 20.
        assertEquals(listOf("name 歌手0", "error", "songs 20 []"), events)
    }
}
