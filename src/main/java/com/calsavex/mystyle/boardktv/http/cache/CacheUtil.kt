/*
 * Closes any Closeable, skipping null and swallowing whatever exception close throws.
 */
package com.calsavex.mystyle.boardktv.http.cache

import java.io.Closeable

object CacheUtil {

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
        }
    }
}
