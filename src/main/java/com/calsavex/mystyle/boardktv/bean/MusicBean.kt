package com.calsavex.mystyle.boardktv.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A song, as the app's server sends it and as the local song store keeps it (one row per uid).
 * filePath, originalPath and lyricPath are the remote accompaniment, original and lyric;
 * localUrl and localOriginalPath the downloaded audio files. position orders the stored songs
 * (the newest has the highest) and saveTime is when the song was first stored.
 */
data class MusicBean(
    @SerializedName("uid")
    var uid: String = "",
    @SerializedName("songName")
    var songName: String = "",
    @SerializedName("singer")
    var singer: String = "",
    @SerializedName("fileName")
    var fileName: String = "",
    @SerializedName("filePath")
    var filePath: String = "",
    @SerializedName("originalPath")
    var originalPath: String = "",
    @SerializedName("lyricPath")
    var lyricPath: String = "",
    @SerializedName("localUrl")
    var localUrl: String = "",
    @SerializedName("localOriginalPath")
    var localOriginalPath: String = "",
    @SerializedName("duration")
    var duration: String = "",
    @SerializedName("hotNum")
    var hotNum: Int = 0,
    @SerializedName("source")
    var source: String = "",
    @SerializedName("isYiDian")
    var isYiDian: Boolean = false,
    @SerializedName("deviceSongsUid")
    var deviceSongsUid: String = "",
    @SerializedName("requestEntrance")
    var requestEntrance: String = "",
    @SerializedName("position")
    var position: Int = 0,
    @SerializedName("saveTime")
    var saveTime: Long = 0
) : Serializable
