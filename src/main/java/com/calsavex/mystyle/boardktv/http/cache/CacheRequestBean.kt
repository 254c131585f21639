/*
 * Holds one cached HTTP exchange as a serializable record: request URL, method, body and content
 * type, plus response protocol, status code, message, body, media type and send/receive times in
 * milliseconds. Every field is mutable with a default (empty text, zero, or code 200), so an
 * instance can be created empty and filled later.
 */
package com.calsavex.mystyle.boardktv.http.cache

import java.io.Serializable

/**
 * @FileName:
 * CacheRequestBean
 * @Description:
 * 数据库的对象。
 */
data class CacheRequestBean(

        // 请求相关
        var REQUEST_URL: String = "",
        var REQUEST_METHOD: String = "",
        var REQUEST_BODY_CONTENT: String = "",
        var REQUEST_CONTENT_TYPE: String = "",
        // 响应相关
        var PROTOCAL: String = "",
        var CODE: Int = 200,
        var MESSAGE: String = "",
        var REPONSE_BODY_CONTENT: String = "",
        var REPONSE_MEDIA_TYPE:String = "",
        var SENT_REQUEST_AT_MILLIS:Long = 0,
        var RECEIVE_REPONSE_AT_MILLIS:Long = 0

) :Serializable {

    /**
     * Prints all eleven fields in declaration order with strings quoted; both bodies appear whole,
     * so output length grows with their size.
     */
    override fun toString(): String {
        return "CacheRequestBean(REQUEST_URL='$REQUEST_URL', REQUEST_METHOD='$REQUEST_METHOD', " +
                "REQUEST_BODY_CONTENT='$REQUEST_BODY_CONTENT', REQUEST_CONTENT_TYPE='$REQUEST_CONTENT_TYPE', " +
                "PROTOCAL='$PROTOCAL', CODE=$CODE, MESSAGE='$MESSAGE', " +
                "REPONSE_BODY_CONTENT='$REPONSE_BODY_CONTENT', REPONSE_MEDIA_TYPE='$REPONSE_MEDIA_TYPE', " +
                "SENT_REQUEST_AT_MILLIS=$SENT_REQUEST_AT_MILLIS, RECEIVE_REPONSE_AT_MILLIS=$RECEIVE_REPONSE_AT_MILLIS)"
    }
}
