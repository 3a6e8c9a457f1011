/*
 * Stores one converted book.epub per source file, in the folder UnpackCacheBase keys by the file's
 * path, modification time and size.
 */
package com.vellaren.client.cache

import android.content.Context

import java.io.File

/** MOBI 转换后的 EPUB 缓存。 */
class MobiEpubCache(context: Context) : UnpackCacheBase(context, "MobiEpub") {
    /**
     * Checks only that book.epub exists; no meta file is consulted here.
     */
    fun cachedEpub(file: File): File? {
        val dir = cacheDirFor(file)
        val epub = File(dir, "book.epub")
        return if (epub.isFile) epub else null
    }

    fun epubFileForConvert(file: File): File {
        cacheDirFor(file).mkdirs()
        return File(cacheDirFor(file), "book.epub")
    }

    fun removeCachedEpub(file: File) {
        val epub = File(cacheDirFor(file), "book.epub")
        if (epub.exists()) epub.delete()
    }
}
