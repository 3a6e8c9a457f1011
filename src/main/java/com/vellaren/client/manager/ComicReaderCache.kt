/*
 * Groups the reader's disk caches so their combined size can be shown and all of them cleared
 * together: the EPUB, archive and MOBI unpack caches and the PDF renderer's cache. init must run
 * first because the three cache fields are lateinit.
 */
package com.vellaren.client.manager

import android.content.Context

import com.vellaren.client.cache.ArchiveUnpackCache
import com.vellaren.client.cache.EpubUnpackCache
import com.vellaren.client.cache.MobiEpubCache
import com.vellaren.client.tool.PdfPageRenderer

object ComicReaderCache {
    private lateinit var epub: EpubUnpackCache
    private lateinit var archive: ArchiveUnpackCache
    private lateinit var mobi: MobiEpubCache

    fun init(context: Context) {
        epub = EpubUnpackCache(context)
        archive = ArchiveUnpackCache(context)
        mobi = MobiEpubCache(context)
        PdfPageRenderer.init(context)
    }

    fun totalSize(): Long =
        epub.totalSize() + archive.totalSize() + mobi.totalSize() + PdfPageRenderer.diskCacheSize()

    /**
     * Converts bytes to megabytes with one decimal, e.g. 1572864 bytes gives 1.5 MB. The default
     * locale sets the decimal separator.
     */
    fun formattedSizeMB(): String = String.format("%.1f MB", totalSize() / 1024.0 / 1024.0)

    fun clearAll() {
        epub.clearAll()
        archive.clearAll()
        mobi.clearAll()
        PdfPageRenderer.clearCache()
    }
}
