package com.calsavex.mystyle.boardktv.http.cache

import java.io.File

/**
 * The interceptor's disk cache: one text value per key, kept by Jake Wharton's DiskLruCache.
 * Keys are the interceptor's MD5 hex strings (the library takes lower-case keys only).
 */
class DiskLruCache(directory: File, maxSize: Long = 20L * 1024 * 1024) {

    private val cache = com.jakewharton.disklrucache.DiskLruCache.open(directory, 1, 1, maxSize)

    fun getDiskCache(key: String): String? {
        return cache.get(key.lowercase())?.use { it.getString(0) }
    }

    fun addDiskCache(key: String, value: String) {
        val editor = cache.edit(key.lowercase()) ?: return
        editor.set(0, value)
        editor.commit()
        cache.flush()
    }
}
