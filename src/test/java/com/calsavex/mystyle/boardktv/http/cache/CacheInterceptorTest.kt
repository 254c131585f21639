/*
 * Checks CacheInterceptor on a plain OkHttpClient with a DiskLruCache in a temporary folder.
 * post() sends a form POST to a placeholder host with a url_name header. The interceptor is
 * expected to send it to HnRetrofit.BASE_SERVER_URL instead, and to drop that header. Going
 * offline is simulated by clearing Robolectric's active network info. The tests cover which
 * answers are cached, when the cache answers, and what happens with error answers and failed
 * calls.
 */
package com.calsavex.mystyle.boardktv.http.cache

import android.content.Context
import android.net.ConnectivityManager
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CacheInterceptorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so newFolder runs inside the test, after the TemporaryFolder rule has set up its
     * folder.
     */
    private val client by lazy {
        OkHttpClient.Builder().addInterceptor(CacheInterceptor(DiskLruCache(folder.newFolder()), context)).build()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun post(start: Int, noNeedCache: Boolean = false): String {
        // app.example is never contacted; the url_name header selects the real base URL.
        val request = Request.Builder().url("http://app.example/singer/list").header("url_name", "BASE_SERVER_URL")
            .post(FormBody.Builder().add("categoryUid", "cat0").add("start", "$start").build())
        // The no_need_cache header marks a request that the tests expect never to be cached or
        // served from the cache.
        if (noNeedCache) request.header("no_need_cache", "true")
        return client.newCall(request.build()).execute().body()!!.string()
    }

    private fun answer(body: String) = server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(body))

    @Test
    fun firstPageIsCachedAndServedOfflineLaterPagesAndNoNeedCacheAreNot() {
        server.start()
        HnRetrofit.BASE_SERVER_URL = server.url("/").toString()
        answer("[\"first\"]"); answer("[\"later\"]"); answer("[\"uncached\"]")
        assertEquals("[\"first\"]", post(0))
        val sent = server.takeRequest()
        assertEquals("/singer/list", sent.path)
        // The server sees the path unchanged but no url_name header.
        assertNull(sent.getHeader("url_name"))
        assertEquals("[\"later\"]", post(20))
        assertEquals("[\"uncached\"]", post(0, noNeedCache = true))

        // With no active network, the interceptor is expected to answer from the cache where it
        // can.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("[\"first\"]", post(0))
        // Still three requests: the offline first page came from the cache.
        assertEquals(3, server.requestCount)
        answer("[\"later2\"]"); answer("[\"uncached2\"]")
        // Offline, later pages and no_need_cache calls still go to the local server, since nothing
        // cached answers them.
        assertEquals("[\"later2\"]", post(20))
        assertEquals("[\"uncached2\"]", post(0, noNeedCache = true))
    }

    @Test
    fun errorAnswersAreNotCachedAndAFailedCallFallsBackToTheCache() {
        server.start()
        HnRetrofit.BASE_SERVER_URL = server.url("/").toString()
        answer("[\"first\"]")
        server.enqueue(MockResponse().setResponseCode(500).setBody("error"))
        assertEquals("[\"first\"]", post(0))
        // The 500 body is passed through as it is and does not replace the cached first page.
        assertEquals("error", post(0))
        server.shutdown()
        // With the server gone the call fails, and the cached first page is returned instead of an
        // error.
        assertEquals("[\"first\"]", post(0))
    }

    @Test
    fun cachedGetIsServedOffline() {
        server.start()
        answer("[\"get\"]"); answer("[\"network\"]")
        // A GET without url_name goes straight to the mock server's URL and is cached too.
        val get = Request.Builder().url(server.url("/shop/qr")).build()
        assertEquals("[\"get\"]", client.newCall(get).execute().body()!!.string())
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("[\"get\"]", client.newCall(get).execute().body()!!.string())
    }
}
