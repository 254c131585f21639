/*
 * Plays the app server for the presenter tests on a MockWebServer. start() must run before any
 * request is made, because it points HnRetrofit's base URL at the server. dispatch logs each
 * request, reads the paging offset from the form body, applies the failure rules, and answers each
 * known path with canned JSON. The companion's waitFor pumps the main looper so replies handled on
 * it are delivered, and resumedOwner gives presenters a lifecycle that never stops.
 */
package com.calsavex.mystyle.boardktv.http

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app server as HnRetrofit's API sees it, on a MockWebServer that HnRetrofit is pointed at:
 * lists of [total] items paged by "start" (20 a page); a path (or "path@start") in [failing]
 * answers 500. Every request is kept as "path body".
 */
class FakeApi : Dispatcher() {
    val server = MockWebServer()
    val failing = mutableSetOf<String>()
    /**
     * Size of the unpaged category list.
     */
    var categories = 2
    /**
     * Item count behind each paged list.
     */
    var total = 25
    /**
     * Thread-safe because dispatch runs on the server's threads while tests read the list.
     */
    val requests = CopyOnWriteArrayList<String>()

    fun start(): FakeApi {
        server.dispatcher = this
        server.start()
        // Set only after server.start(), since the URL needs the bound port.
        HnRetrofit.BASE_SERVER_URL = server.url("/").toString()
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Removing the leading '/' gives keys like "category/list" for the when and for failing.
        val path = request.path!!.trimStart('/')
        // The body can be read only once, so it is kept for both the log and the offset.
        val body = request.body.readUtf8()
        // A url_name header that arrives is appended to the log, so tests can check that it did
        // not reach the server.
        requests.add("$path $body" + (request.getHeader("url_name")?.let { " url_name=$it" } ?: ""))
        // With no start field, as for category/list, the offset is 0.
        val start = Regex("start=(\\d+)").find(body)?.groupValues?.get(1)?.toInt() ?: 0
        if (path in failing || "$path@$start" in failing) return MockResponse().setResponseCode(500)
        val json = when (path) {
            "category/list" -> items(0, categories) { """{"uid":"cat$it","name":"分类$it"}""" }
            "singer/list" -> items(start, total) { """{"uid":"singer$it","singerName":"歌手$it"}""" }
            "song/list" -> items(start, total) { """{"uid":"song$it","songName":"歌$it","singer":"歌手0"}""" }
            "deviceSongs/addOrRemove" -> """{"uid":"song0","songName":"歌0","isYiDian":true,"deviceSongsUid":"d0"}"""
            "shop/list" -> items(start, total) { """{"uid":"shop$it","name":"商品$it"}""" }
            "shop/qr" -> """{"uid":"qr","shopImg":"res:///1","customerImg":"res:///2"}"""
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json)
    }

    private fun items(start: Int, count: Int, item: (Int) -> String) =
        (start until minOf(count, start + 20)).joinToString(",", "[", "]") { item(it) }

    companion object {
        /** Runs the main looper until cond holds (replies come from an I/O thread). */
        fun waitFor(cond: () -> Boolean) {
            // Gives up after 10 s; check throws IllegalStateException with "timed out".
            val end = System.currentTimeMillis() + 10000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // A final idle runs callbacks posted just as the condition became true.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** A lifecycle owner that stays resumed. */
        fun resumedOwner(): LifecycleOwner = object : LifecycleOwner {
            // Setting RESUMED directly moves the registry up through the earlier states.
            private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle(): Lifecycle = registry
        }
    }
}
