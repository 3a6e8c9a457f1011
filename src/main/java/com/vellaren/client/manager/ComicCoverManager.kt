/*
 * Creates, stores and loads JPEG cover thumbnails under a Covers folder in the app's files
 * directory. generateCover picks an extractor by file extension, and saveCustomCover takes a given
 * bitmap. Both write Covers/<itemId>.jpg and evict that path from the LRU cache that loadCover
 * fills. init must run first, since every path uses the stored application context.
 */
package com.vellaren.client.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import com.vellaren.client.tool.ComicArchiveFormatCover
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.EPUBCoverExtractor
import com.vellaren.client.tool.ExtraArchiveHelper
import com.vellaren.client.tool.MobiCoverExtractor
import com.vellaren.client.tool.PdfPageRenderer
import com.vellaren.client.tool.RarArchiveHelper
import com.vellaren.client.tool.ZipArchiveHelper

import java.io.File

import kotlin.io.use

object ComicCoverManager {
    private const val COVERS = "Covers"

    private lateinit var app: Context

    /**
     * Capacity is in kilobytes, one eighth of the maximum heap, and sizeOf also returns kilobytes
     * so the units match; a 256 MB heap gives 32768 KB.
     */
    private val coverCache = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024) / 8).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun init(context: Context) {
        app = context.applicationContext
    }

    fun coverFile(itemId: String): File = File(coversDir(), "$itemId.jpg")

    /**
     * coverPath is relative to the files directory, like the Covers/<itemId>.jpg value
     * saveCustomCover returns. Null, empty, missing or undecodable files yield null and are not
     * cached.
     */
    fun loadCover(coverPath: String?): Bitmap? {
        if (coverPath.isNullOrEmpty()) return null
        coverCache[coverPath]?.let { return it }
        val file = File(app.filesDir, coverPath)
        if (!file.exists()) return null
        val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        coverCache.put(coverPath, bmp)
        return bmp
    }

    /**
     * Deletes the item's default cover file and the file at coverPath, which may be the same file,
     * but evicts only coverPath from the cache.
     */
    fun deleteCover(itemId: String, coverPath: String?) {
        coverFile(itemId).delete()
        if (coverPath != null) {
            coverCache.remove(coverPath)
            File(app.filesDir, coverPath).delete()
        }
    }

    fun saveCustomCover(src: Bitmap, itemId: String): String? {
        val file = coverFile(itemId)
        return try {
            file.outputStream().use { out -> src.compress(Bitmap.CompressFormat.JPEG, 85, out) }
            val path = "$COVERS/${file.name}"
            coverCache.remove(path)
            path
        } catch (_: Exception) {
            null
        }
    }

    fun clearCache() = coverCache.evictAll()

    fun generateCover(book: File, itemId: String) {
        val dest = coverFile(itemId)
        val ext = book.extension.lowercase()
        var bitmap: Bitmap? = null
        // The format badge image is not recycled after saving.
        var shouldRecycle = true

        // Order matters: image extensions are tested first and the extra-archive check last, so a
        // name matched by an earlier branch never reaches ExtraArchiveHelper.
        when {
            ComicFileSupport.imageExtensions.contains(ext) ->
                bitmap = BitmapFactory.decodeFile(book.absolutePath)
            ext == "pdf" -> bitmap = pdfCover(book)
            ext == "cbz" || ext == "zip" -> bitmap = zipCover(book)
            ext == "cbr" || ext == "rar" -> bitmap = rarCover(book)
            ext == "epub" -> bitmap = epubCover(book)
            ext == "mobi" || ext == "azw" || ext == "azw3" -> bitmap = MobiCoverExtractor.coverBitmap(book)
            ComicFileSupport.isExtraArchive(book.name) -> {
                bitmap = ExtraArchiveHelper.coverBitmap(book)
                if (bitmap == null) {
                    bitmap = ComicArchiveFormatCover.formatBadgeImage(book.name)
                    shouldRecycle = false
                }
            }
        }

        // With no bitmap, any existing cover file is left as it is. Write errors here reach the
        // caller, unlike in saveCustomCover.
        val finalBitmap = bitmap ?: return
        dest.outputStream().use { out ->
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        // As in saveCustomCover, a rewritten cover file drops its old cached bitmap.
        coverCache.remove("$COVERS/${dest.name}")
        // The bitmap is only needed for the file write, so its pixel memory is freed at once.
        if (shouldRecycle && !finalBitmap.isRecycled) finalBitmap.recycle()
    }

    private fun coversDir(): File {
        val dir = File(app.filesDir, COVERS)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun pdfCover(file: File): Bitmap? = PdfPageRenderer.renderThumbnail(file, 0)

    private fun zipCover(file: File): Bitmap? = ZipArchiveHelper.coverBitmap(file)

    private fun rarCover(file: File): Bitmap? = RarArchiveHelper.coverBitmap(file)

    private fun epubCover(file: File): Bitmap? = EPUBCoverExtractor.coverBitmap(file)
}
