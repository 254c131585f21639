package com.calsavex.mystyle.boardktv.http

import androidx.lifecycle.LifecycleOwner
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.application.MApplication
import com.calsavex.mystyle.boardktv.http.cache.CacheInterceptor
import com.calsavex.mystyle.boardktv.http.cache.DiskLruCache
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/**
 * The app's one Retrofit: requests carry a "url_name" header naming their base server, which
 * CacheInterceptor puts in place (and serves first pages from its disk cache when offline).
 */
object HnRetrofit {

    @JvmField
    var BASE_SERVER_URL: String = Constants.REQUEST_URL

    val api: ApiService by lazy {
        val context = MApplication.getInstance()
        val client = OkHttpClient.Builder()
            .addInterceptor(CacheInterceptor(DiskLruCache(File(context.cacheDir, "http")), context))
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_SERVER_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

/**
 * Runs the request off the main thread and answers on it, for as long as owner lives.
 */
fun <T> Observable<T>.request(owner: LifecycleOwner?, onError: (Throwable) -> Unit, onOk: (T) -> Unit): Disposable {
    val observable = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    return (if (owner != null) observable.bindToLifecycle(owner) else observable).subscribe({ onOk(it) }, { onError(it) })
}
