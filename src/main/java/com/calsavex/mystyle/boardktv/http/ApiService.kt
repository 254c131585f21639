package com.calsavex.mystyle.boardktv.http

import com.calsavex.mystyle.boardktv.bean.AdvertisDataBean
import com.calsavex.mystyle.boardktv.bean.CategoryBean
import com.calsavex.mystyle.boardktv.bean.AdvertBean
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.ShopInfoBean
import com.calsavex.mystyle.boardktv.bean.ShopQrInfoBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.bean.SinglePicBean
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The app server's API: form posts, lists paged by "start", replies in plain JSON.
 */
interface ApiService {

    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL")
    @POST("category/list")
    fun categoryList(@Field("appId") appId: Int): Observable<List<CategoryBean>>

    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL")
    @POST("singer/list")
    fun singerList(@Field("categoryUid") categoryUid: String, @Field("start") start: Int): Observable<List<SingleInfoBean>>

    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL")
    @POST("song/list")
    fun songList(@Field("deviceId") deviceId: String, @Field("singerName") singerName: String, @Field("start") start: Int): Observable<List<MusicBean>>

    /** Puts the song on the box's ordered list, or takes it off if it is on it already. */
    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL", "no_need_cache: true")
    @POST("deviceSongs/addOrRemove")
    fun addOrRemoveSong(@Field("deviceId") deviceId: String, @Field("appId") appId: Int, @Field("songUid") songUid: String): Observable<MusicBean>

    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL")
    @POST("shop/list")
    fun shopList(@Field("appId") appId: Int, @Field("start") start: Int): Observable<List<ShopInfoBean>>

    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL")
    @POST("shop/qr")
    fun shopQr(@Field("appId") appId: Int): Observable<ShopQrInfoBean>

    /** The home banner's adverts, from the ad host. */
    @FormUrlEncoded
    @Headers("url_name: ADVERTIS_URL")
    @POST("advert/list")
    fun advertList(@Field("appId") appId: Int): Observable<List<AdvertisDataBean>>

    // ---- The karaoke screen ----
    /** The box's ordered songs, in order, paged by start. */
    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL", "no_need_cache: true")
    @POST("deviceSongs/list")
    fun orderedSongs(@Field("deviceId") deviceId: String, @Field("start") start: Int): Observable<List<MusicBean>>

    /** Tells the server the song plays ("1") or is paused ("2"). */
    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL", "no_need_cache: true")
    @POST("deviceSongs/playStatus")
    fun reportPlayStatus(@Field("deviceId") deviceId: String, @Field("songUid") songUid: String, @Field("status") status: String): Observable<Any>

    /** Reports what is wrong with a song. */
    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL", "no_need_cache: true")
    @POST("song/reportError")
    fun reportSongError(@Field("deviceId") deviceId: String, @Field("songUid") songUid: String, @Field("reason") reason: String): Observable<Any>

    /** The singer's pictures (downUrl) for the karaoke screen. */
    @FormUrlEncoded
    @Headers("url_name: BASE_SERVER_URL")
    @POST("singer/pics")
    fun singerPics(@Field("singerName") singerName: String): Observable<List<SinglePicBean>>

    /** The karaoke screen's adverts, from the ad host. */
    @FormUrlEncoded
    @Headers("url_name: ADVERTIS_URL")
    @POST("advert/ksong")
    fun ksongAdverts(@Field("appId") appId: Int): Observable<List<AdvertBean>>

    /** The list of the local MVs' addresses (Constants.MEDIA_MV). */
    @GET
    fun mvList(@Url url: String): Observable<List<String>>
}
