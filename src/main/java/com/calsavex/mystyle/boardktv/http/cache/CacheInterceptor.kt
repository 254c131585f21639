/*
 * Caches HTTP responses on disk as JSON so that requests can be answered offline or when the
 * network call throws. intercept first rewrites the request's scheme, host and port from an
 * optional url_name header, then asks isNeedCache whether the request takes part in caching. If it
 * does, createCacheKey builds a key from the URL plus the body text, MD5Util.MD5 transforms it,
 * and the result looks up a stored JSON string in the DiskLruCache. combineCacheToResponse turns
 * that JSON back into a Response, while createCacheValue serializes a successful network response
 * into the same CacheRequestBean shape. Each successful network result that has a body overwrites
 * the entry, so the cache holds the latest response for each key.
 */
package com.calsavex.mystyle.boardktv.http.cache

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.calsavex.mystyle.boardktv.utils.MD5Util
import com.calsavex.mystyle.boardktv.widget.ksong.util.NetUtil

import java.io.IOException
import java.nio.charset.Charset

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import okhttp3.internal.http.HttpMethod

import okio.Buffer

/**
 * Holds the disk store and a Context that is used only for the connectivity check; apart from the
 * log tag it keeps no per-request state.
 */
class CacheInterceptor(
    private val diskLruCacheHelper: DiskLruCache,
    private val context: Context
) :
    Interceptor {
    private val TAG = "CacheInterceptor"

    /**
     * The result comes from the network when that call succeeds; the cached copy is returned when
     * offline or when proceed throws, and with no cached copy the exception goes to the caller.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {//相当于前置拦截，判断当前的网络状态
        var baseUrl: HttpUrl? = null

        val request = chain.request()
        val url = request.url()
        //自定义请求地址
        val builder = request.newBuilder()
        // Every url_name header is stripped from the outgoing request, and only the first value
        // chooses the base.
        val pathSegments = request.headers("url_name")

        if (pathSegments != null && pathSegments.size > 0) {
            builder.removeHeader("url_name")
            val headerValue = pathSegments[0]

            // An unrecognised url_name value keeps the original URL as the base, so only the
            // header removal takes effect.
            baseUrl = if ("BASE_SERVER_URL" == headerValue) {
                HttpUrl.parse(HnRetrofit.BASE_SERVER_URL)
            } else if ("ADVERTIS_URL" == headerValue) {
                HttpUrl.parse("http://ads.example/")
            } else {
                url
            }
        } else {
            baseUrl = url
        }
        val newFullUrl = url.newBuilder()
            .scheme(baseUrl!!.scheme())
            .host(baseUrl.host())
            .port(baseUrl.port())
            .build()
        val default = builder.url(newFullUrl).build()
        LogUtils.i(TAG, "请求地址：" + baseUrl.uri()?.toString() + "--》" + default.method())
        // Excluded requests go straight to the network and are neither read from nor written to
        // the cache.
        if (!isNeedCache(default))//不需要缓存
        {
            LogUtils.i(TAG, "该请求不需要缓存")
            return chain.proceed(default)
        }

        //get请求，post请求不同  拼接请求参数的值+url
        var cacheKey = createCacheKey(default)

        // The lookup below and both stores use this transformed key, so the raw key must be built
        // the same way each time.
        if (!TextUtils.isEmpty(cacheKey)) {
            cacheKey = MD5Util.MD5(cacheKey)
        }
        LogUtils.i(TAG, "缓存key：" + cacheKey)

        var cacheValue = ""
        // A missing entry or a read failure is only logged and leaves cacheValue empty, which
        // skips rebuilding a cached response.
        try {
            if (!TextUtils.isEmpty(cacheKey)) {
                cacheValue = diskLruCacheHelper.getDiskCache(cacheKey)!!
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取缓存value失败：" + e.message)
        }

        var cacheResponse: Response? = null
        // An unparsable stored value only logs the error, and the request then behaves as if
        // nothing were cached.
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                cacheResponse = combineCacheToResponse(cacheValue)
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建缓存响应体失败：" + e.message)
            }

        }
        //有网络的时候  如果有缓存  请求网络获取正式数据（更新）
        //无 网络的时候，读 缓存
        if (!NetUtil.isNetworkAvailable(context)) {
            LogUtils.i(TAG, "无网状态下时读取缓存:$cacheResponse")
            if (cacheResponse != null) {
                LogUtils.i(TAG, "no network connected, return cache： $cacheResponse")
                return cacheResponse//读取缓存
            }
        }
        LogUtils.i(TAG, "waiting for network response...")
        var result: Response? = null
        // A throw here, such as a timeout, is answered with the stored copy when there is one;
        // otherwise the original exception propagates.
        try {//有网络

            result = chain.proceed(default)
        } catch (e: Throwable) {//连接超时  假异常
            // A failed call answers with the cached response when there is one.
            return cacheResponse ?: throw e
        }
        if (result == null) {
            LogUtils.i(TAG, "CLOSE CACHE REPONSE......")
            if (cacheResponse != null) {
                if (HttpHeaders.hasBody(cacheResponse))
                    CacheUtil.closeQuietly(cacheResponse.body())
            }
            return chain.proceed(null)
        }
        //请求成功，更新(初始化)缓存
        LogUtils.i(TAG, "prepare update  CACHE REPONSE......")
        //判断是否需要更新（put）缓存
        if (cacheResponse != null) {
            //write to this cache。

            val responseToCache = result.newBuilder().request(
                Request.Builder()
                    .method(default.method(), default.body())
                    .url(default.url())
                    .headers(default.headers())
                    .tag(default.tag())
                    .build()
            ).build()
            LogUtils.i(TAG, "update cache response:$responseToCache")

            // createCacheValue gives an empty string for responses outside 200–299, so error
            // responses never overwrite a stored entry.
            if (!TextUtils.isEmpty(createCacheValue(responseToCache))) {
                diskLruCacheHelper.addDiskCache(cacheKey, createCacheValue(responseToCache))
            } //存储
            // update cache success...
            if (HttpHeaders.hasBody(cacheResponse))
                CacheUtil.closeQuietly(cacheResponse.body())

            return result//返回最新的缓存

        } else {
            //因为默认的缓存环节在这 直接初始化put缓存

            val rebuiltRequest = Request.Builder().method(
                default.method(),
                default.body()
            ).url(default.url())
                .headers(default.headers()).tag(default.tag()).build()

            val responseToCache = result.newBuilder().request(rebuiltRequest).build()
            LogUtils.i(TAG, "init cache response")
            LogUtils.i(TAG, "请求url:" + default.url()?.toString())

            // Responses without a body, as judged by HttpHeaders.hasBody (for example HEAD or
            // 204), are not stored in this branch.
            if (HttpHeaders.hasBody(responseToCache)) { //缓存本地
                try {

                    LogUtils.i(TAG, "chain request url:" + responseToCache.request().url())
                    val addCache = createCacheValue(responseToCache)
                    if (!TextUtils.isEmpty(addCache)) {//缓存响应体
                        diskLruCacheHelper.addDiskCache(cacheKey, addCache)
                    }
                    LogUtils.i(TAG, "put cache response key:" + cacheKey + "--》" + addCache);

                } catch (e: Exception) {
                    LogUtils.i(TAG, "put cache exception:" + e)
                } finally {

                }

            }
            return result//返回当前网络时间点的数据
        }
    }


    /**
     * 是否需要缓存
     */
    private fun isNeedCache(request: Request): Boolean {
        // Caching is on by default. A no_need_cache header equal to true turns it off, and so does
        // a start parameter greater than zero.
        var flag = true
        //检查header 的 no_need_cache为true
        val list = request.headers()
        for (i in 0 until list.size()) {
            val name = list.name(i)
            val value = list.value(i)
            if ("no_need_cache" == name) {
                if ("true" == value) {
                    flag = false
                }
            }
        }
        if (flag) {
            //当flag =true
            val cacheKey = createCacheKey(request)
            // The key is the URL, then &, then the body, so splitting on & yields query and form
            // pairs. For example, a form body start=20&size=10 gives the piece start=20;
            // substring(6) is 20, which is above zero, so later pages are not cached while start=0
            // is.
            val comparRequest = cacheKey.split("&")
            for (s in comparRequest) {
                LogUtils.i(TAG, "参数拆分：$s--》" + cacheKey)
                if (s.startsWith("start=")) {
                    val length = s.length
                    val substring = s.substring(6, length)
                    if (!TextUtils.isEmpty(substring)) {
                        if (Integer.parseInt(substring) > 0) {
                            flag = false
                            LogUtils.i(
                               TAG,
                                    "上拉刷新不再进行缓存"
                            )
                            break
                        }
                    }
                }
            }
        }
        // the flag =true if should cache
        return flag

    }


    /**
     * 缓存key
     */
    private fun createCacheKey(request: Request): String {
        // Builds the key as the full URL, an ampersand, then the request body decoded in its
        // declared charset or UTF-8. A GET with no body yields just the URL with a trailing &, and
        // a body that fails to serialize is logged and left out.
        val requestBody = request.body()
        var charset = Charset.forName("UTF-8")

        val builder = StringBuilder()
        builder.append(request.url().toString() + "&")
        val contentType = requestBody?.contentType()
        if (contentType != null && contentType.charset() != null) {
            charset = contentType.charset()
        }
        val buffer = Buffer()
        try {
            requestBody?.writeTo(buffer)
            builder.append(buffer.readString(charset))
        } catch (e: Exception) {
            LogUtils.e(TAG, "read request error：" + e.message)
        } finally {
            buffer.close()
        }
        LogUtils.i(TAG, "未加密的key值：" + builder.toString());
        return builder.toString()
    }

    /**
     * Serializes one response into the JSON read back by combineCacheToResponse; null or non-2xx
     * responses give an empty string, which callers treat as nothing to store. Unlike
     * createCacheKey, a failure writing the request body here propagates as an exception.
     */
    @Throws(IOException::class)
    private fun createCacheValue(response: Response?): String {
        if (response == null) {
            return ""
        }
        if (!response.isSuccessful) {
            return ""
        }
        val bean = CacheRequestBean()

        bean.REQUEST_URL = response.request().url().toString()//url
        bean.REQUEST_METHOD = response.request().method()

        val requestBody: RequestBody? = response.request().body()
        var charset = Charset.forName("UTF-8")

        val builder = StringBuilder()
        val requestContentType = requestBody?.contentType()
        if (requestContentType != null && requestContentType.charset() != null) {
            charset = requestContentType.charset()
        }
        val buffer = Buffer()
        try {
            requestBody?.writeTo(buffer)
            builder.append(buffer.readString(charset))
        } finally {
            buffer.close()
        }
        bean.REQUEST_BODY_CONTENT = builder.toString()
        // A missing body or content type is recorded as application/x-www-form-urlencoded, so the
        // rebuilt request always has a media type to parse.
        if (response.request().body() != null) {
            if (response.request()?.body()?.contentType() != null) {
                bean.REQUEST_CONTENT_TYPE =
                    response.request().body()!!.contentType()!!.toString()
            } else {
                bean.REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded"
            }
        } else {
            bean.REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded"
        }
        //响应体

        bean.PROTOCAL = response.protocol().name//协议
        bean.CODE = response.code()//响应码
        bean.MESSAGE = response.message()//响应message

        bean.SENT_REQUEST_AT_MILLIS = response.sentRequestAtMillis()// 发送点，请求发起点
        bean.RECEIVE_REPONSE_AT_MILLIS = response.receivedResponseAtMillis()

        if (HttpHeaders.hasBody(response)) {
            val source = response.body()!!.source()
            // Requesting Long.MAX_VALUE bytes buffers the whole body. Reading from a clone of that
            // buffer leaves the original bytes in place, so the caller can still read the body of
            // the response intercept returns.
            source.request(java.lang.Long.MAX_VALUE)//==获取整个资源（文档）
            val responseBuffer = source.buffer()
            val contentType = response.body()!!.contentType()
            var responseCharset: Charset? = contentType?.charset()
            if (responseCharset == null) {
                responseCharset = Charset.forName("UTF-8")
            }
            var cacheContent = ""
            // A declared length of 0 stores an empty body, while an unknown length of -1 still
            // reads the buffered content.
            if (response.body()!!.contentLength() != 0L) {//拿到响应体的替身   存起来
                cacheContent = responseBuffer.clone().readString(responseCharset)
            }
            bean.REPONSE_BODY_CONTENT = cacheContent //响应体内容
        }

        if (response.body() != null && response.body()!!.contentType() != null) {
            bean.REPONSE_MEDIA_TYPE = response.body()?.contentType()?.toString()!!
        } else {
            bean.REPONSE_MEDIA_TYPE = "application/x-www-form-urlencoded"
        }
        val gson = Gson()
        return gson.toJson(bean)//bean --->string
    }

    /**
     * 封装缓存数据为 response
     * @param mCacheValue  缓存中的值
     */
    private fun combineCacheToResponse(mCacheValue: String): Response? {
        //mCacheValue是 上面生成缓存数据的值（返回值）  CacheResponse---》bean--》response
        val gson = Gson()
        // A null result from Gson means no cached response is built.
        val bean = gson.fromJson<CacheRequestBean>(mCacheValue, CacheRequestBean::class.java)
        if (bean == null) {
            return null
        }

        //封装url
        val body =
            RequestBody.create(MediaType.parse(bean.REQUEST_CONTENT_TYPE), bean.REQUEST_BODY_CONTENT)
        // URL, method and protocol name must be present. The response is rebuilt with the stored
        // code, message, timestamps and body text, so callers see the same fields as the original.
        val url = bean.REQUEST_URL!!
        val method = bean.REQUEST_METHOD!!
        // The stored body is attached only for methods that permit one, because OkHttp's
        // Request.Builder rejects a body on methods such as GET.
        val request = Request.Builder().url(url).method(method, if (HttpMethod.permitsRequestBody(method)) body else null).build()
        //封装request
        val builder = Response.Builder()
        //封装 body
        val responseBody = ResponseBody.create(
            MediaType.parse(bean.REPONSE_MEDIA_TYPE), bean.REPONSE_BODY_CONTENT
        )
        //最终response
        return builder.message(bean.MESSAGE)
            .code(bean.CODE)
            .protocol(Protocol.valueOf(bean.PROTOCAL!!))
            .request(request)
            .receivedResponseAtMillis(bean.RECEIVE_REPONSE_AT_MILLIS)
            .sentRequestAtMillis(bean.SENT_REQUEST_AT_MILLIS)
            .body(responseBody)
            .build()
    }


}
