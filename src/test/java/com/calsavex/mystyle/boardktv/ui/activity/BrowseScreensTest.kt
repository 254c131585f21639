/*
 * Drives the singer list, a singer's song list and the shop screen under Robolectric against
 * FakeApi. Each list must load a first page of 20, fetch 5 more with start=20 once scrolled to its
 * end, and open the right next screen. item scrolls a RecyclerView and waits for a bound holder,
 * loadMoreAtEnd builds on it to trigger and check paging, and ok presses the centre key the way a
 * remote does. Each test gets its own started FakeApi, whose failing set and recorded requests the
 * tests steer and inspect; tearDown shuts its server down.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.http.FakeApi
import com.calsavex.mystyle.boardktv.http.FakeApi.Companion.waitFor
import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    private val api = FakeApi().start()

    @After
    fun tearDown() = api.server.shutdown()

    /**
     * Scrolls first because findViewHolderForAdapterPosition only returns holders that are laid
     * out, then waits until the position has one before reading its itemView.
     */
    private fun item(rv: RecyclerView, pos: Int): View {
        rv.scrollToPosition(pos)
        waitFor { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Scrolls to the last item and stops there: the list asks for the page after it. */
    private fun loadMoreAtEnd(rv: RecyclerView, path: String) {
        // The first page must hold exactly 20 items, so index 19 is its last row; bringing it on
        // screen is what lets the list see its end.
        waitFor { rv.adapter!!.itemCount == 20 }
        item(rv, 19)
        // Reports the scroll as settled, the moment the list checks whether its last row is
        // showing.
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        waitFor { rv.adapter!!.itemCount == 25 }
        // The last request must be for path and end in start=20, the offset just past the 20 rows
        // shown; the request text is the failure message so a mismatch shows what was sent.
        assertTrue(api.requests.last(), api.requests.last().startsWith(path) && api.requests.last().endsWith("start=20"))
    }

    /** OK (centre key) on the view. */
    private fun ok(view: View) {
        view.requestFocus()
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    }

    /**
     * Depth-first search for the first Button under group, descending into nested ViewGroups;
     * firstNotNullOf throws NoSuchElementException when there is none.
     */
    private fun button(group: ViewGroup): Button = (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOf { it as? Button ?: (it as? ViewGroup)?.let { g -> button(g) } }

    @Test
    fun singerList() {
        // A failing first load puts the LoadingLayout into its error state; clearing failing
        // before clicking its button means the retry is what loads the page.
        api.failing += "singer/list"
        val activity = Robolectric.buildActivity(SingerListActivity::class.java).setup().get()
        val loading = activity.findViewById<LoadingLayout>(R.id.loadingLayout)
        waitFor { loading.status == LoadingLayout.STATUS_ERROR }
        api.failing.clear()
        button(loading).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rvSinger)
        loadMoreAtEnd(rv, "singer/list categoryUid=cat0")
        assertEquals(View.GONE, loading.visibility)
        assertEquals("歌手0", item(rv, 0).findViewById<TextView>(R.id.tvSingerName).text.toString())

        // OK on row 19 must start SingerMusicListActivity with that row's SingleInfoBean in the
        // data extra.
        ok(item(rv, 19))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SingerMusicListActivity::class.java.name, next.component!!.className)
        assertEquals("歌手19", (next.getSerializableExtra("data") as SingleInfoBean).singerName)
    }

    @Test
    fun singerMusicList() {
        // The singer arrives in the same data extra that singerList checks is sent.
        val intent = Intent(RuntimeEnvironment.getApplication(), SingerMusicListActivity::class.java)
            .putExtra("data", SingleInfoBean(singerName = "歌手0"))
        val activity = Robolectric.buildActivity(SingerMusicListActivity::class.java, intent).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvSong)
        loadMoreAtEnd(rv, "song/list")
        assertEquals("歌手0", activity.findViewById<TextView>(R.id.tvSingerName).text.toString())
        val yiDian = item(rv, 0).findViewById<TextView>(R.id.tvYiDian)
        assertEquals(activity.getString(R.string.net_order), yiDian.text.toString())
        yiDian.performClick()
        // Re-fetches row 0 on every check, so a holder rebound after the order is placed is still
        // the one read.
        waitFor { item(rv, 0).findViewById<TextView>(R.id.tvYiDian).text.toString() == activity.getString(R.string.net_ordered) }

        ok(item(rv, 1).findViewById(R.id.tvSongName))
        // This start goes through the application context, so the intent is read from the
        // application's shadow, not the activity's.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(KSongActivity::class.java.name, next.component!!.className)
        // The data extra must be a list holding exactly the clicked row's song; single() fails on
        // any other count.
        assertEquals("song1", (next.getSerializableExtra("data") as List<*>).map { (it as MusicBean).uid }.single())
    }

    @Test
    fun shop() {
        val activity = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        loadMoreAtEnd(activity.findViewById(R.id.rvShop), "shop/list")
        assertEquals("商品0", item(activity.findViewById(R.id.rvShop), 0).findViewById<TextView>(R.id.tvShopName).text.toString())
        assertTrue(activity.findViewById<SimpleDraweeView>(R.id.ivShopQr).hasController())
        assertTrue(activity.findViewById<SimpleDraweeView>(R.id.ivCustomerQr).hasController())
    }
}
