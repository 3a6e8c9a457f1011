/*
 * Renders pages of a PDF file into bitmaps sized for the screen and caches them in a memory LRU
 * cache and as JPEG files on disk. A display request goes through renderCached, which tries
 * memory, then disk, and only then renders under the lock through one shared PdfRenderer session.
 * That session is reused while the same path is asked for and is replaced when another path
 * arrives. Page count and size for each file are stored in shared preferences, keyed by path,
 * length and modification time, so an edited file gets fresh keys. Disk caching and stored
 * metadata need init first; renderForDisplay and peekMemory call it themselves.
 */
package com.vellaren.client.tool

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

object PdfPageRenderer {
    data class Meta(
        val pageCount: Int,
        val pageWidth: Int,
        val pageHeight: Int
    )

    /**
     * Holds only the application context; while it is null, prefs() returns null, so loadMeta
     * returns null and saveMeta does nothing.
     */
    private var appCtx: Context? = null
    /**
     * Guards session and every renderer call, so page opens and renders from different threads
     * never overlap.
     */
    private val lock = Any()

    private var session: Session? = null

    /**
     * One background thread encodes JPEGs in submission order; renderCached returns without
     * waiting for it.
     */
    private val diskWriteExecutor = Executors.newSingleThreadExecutor()
    /**
     * Capacity and sizeOf are both in kilobytes, so a bitmap under 1 KB counts as zero.
     */
    private val displayCache = object : LruCache<String, Bitmap>(cacheMaxKb()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    private var diskDir: File? = null
    private const val DISK_CACHE_MAX_BYTES = 80L * 1024 * 1024
    private const val DISPLAY_UPSCALE_MAX = 2.0f
    private const val META_PREFS = "pdf_page_meta"

    /**
     * With a 512 MB heap, 524288 KB / 8 = 65536 is clamped to 49152 KB; a 64 MB heap gives 8192,
     * raised to 16384.
     */
    private fun cacheMaxKb(): Int {
        val maxMem = Runtime.getRuntime().maxMemory() / 1024
        return (maxMem / 8).toInt().coerceIn(16 * 1024, 48 * 1024)
    }

    fun init(context: Context) {
        appCtx = context.applicationContext
        // The result of mkdirs is ignored; a missing directory shows up later as failed reads and
        // writes, which are swallowed.
        diskDir = File(context.cacheDir, "pdf_display").apply { mkdirs() }
    }

    fun release() {
        synchronized(lock) {
            closeSessionLocked()
        }
    }

    /**
     * The session is closed first so no open descriptor survives the cleared caches.
     */
    fun clearCache() {
        synchronized(lock) {
            closeSessionLocked()
            displayCache.evictAll()
            diskDir?.listFiles()?.forEach { it.delete() }
            prefs()?.edit()?.clear()?.apply()
        }
    }

    fun diskCacheSize(): Long {
        val dir = diskDir ?: return 0L
        // Before init this returns 0.
        return dir.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    fun hasMeta(file: File): Boolean = loadMeta(file) != null

    /**
     * Stored as "count|width|height": "12|595|842" gives Meta(12, 595, 842); a wrong field count,
     * a non-number or any value of zero or less gives null.
     */
    fun loadMeta(file: File): Meta? {
        val value = prefs()?.getString(metaKey(file), null) ?: return null
        val parts = value.split('|')
        if (parts.size != 3) return null
        val pageCount = parts[0].toIntOrNull() ?: return null
        val pageWidth = parts[1].toIntOrNull() ?: return null
        val pageHeight = parts[2].toIntOrNull() ?: return null
        if (pageCount <= 0 || pageWidth <= 0 || pageHeight <= 0) return null
        return Meta(pageCount, pageWidth, pageHeight)
    }

    fun saveMeta(file: File, meta: Meta) {
        prefs()?.edit()
            ?.putString(metaKey(file), "${meta.pageCount}|${meta.pageWidth}|${meta.pageHeight}")
            ?.apply()
    }

    /**
     * Renders synchronously on the caller's thread. For pageIndex 0, radius 1 and 10 pages, it
     * renders indices 0 and 1. It does nothing when no metadata is stored.
     */
    fun warmup(context: Context, file: File, pageIndex: Int, radius: Int = 1) {
        val meta = loadMeta(file) ?: return
        val scale = displayScale(context, meta.pageWidth)
        for (index in (pageIndex - radius).coerceAtLeast(0)..(pageIndex + radius).coerceAtMost(meta.pageCount - 1)) {
            renderCached(file, index, scale)
        }
    }

    fun renderForDisplay(context: Context, file: File, pageIndex: Int): Bitmap? {
        if (appCtx == null) init(context)
        // Without metadata the width 595 is assumed, and the scale and cache key follow from it.
        val pageWidth = loadMeta(file)?.pageWidth ?: 595
        return renderCached(file, pageIndex, displayScale(context, pageWidth))
    }

    /**
     * Only checks memory, so it never blocks on disk or rendering. It computes the scale exactly
     * as renderForDisplay does so that the keys match.
     */
    fun peekMemory(context: Context, file: File, pageIndex: Int): Bitmap? {
        if (appCtx == null) init(context)
        val pageWidth = loadMeta(file)?.pageWidth ?: 595
        val scale = displayScale(context, pageWidth)
        return displayCache.get(cacheKey(file, pageIndex, scale))
    }

    /**
     * Skips both caches, yet it shares the session, so a thumbnail of another file closes the
     * current one. For targetWidth 300 and a 600-wide page, the scale is 0.5.
     */
    fun renderThumbnail(file: File, pageIndex: Int, targetWidth: Int = 300): Bitmap? {
        return try {
            synchronized(lock) {
                val renderer = openSessionLocked(file) ?: return null
                if (pageIndex !in 0 until renderer.pageCount) return null
                renderer.openPage(pageIndex).use { page ->
                    if (page.width <= 0) return null
                    renderOpenedPage(page, targetWidth.toFloat() / page.width)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * On a 1080×2400 screen with a 595-wide page, 2400 / 595 ≈ 4.03 is clamped to 2. A 3000-wide
     * page gives 0.8, which is raised to 1, so pages are never scaled down.
     */
    private fun displayScale(context: Context, pageWidthPt: Int): Float {
        val screen = maxOf(
            context.resources.displayMetrics.widthPixels,
            context.resources.displayMetrics.heightPixels
        ).toFloat()
        return (screen / pageWidthPt.coerceAtLeast(1)).coerceIn(1f, DISPLAY_UPSCALE_MAX)
    }

    private fun renderCached(file: File, pageIndex: Int, scale: Float): Bitmap? {
        if (scale <= 0f) return null
        val key = cacheKey(file, pageIndex, scale)
        // The first lookups run without the lock, so cache hits never wait behind a render.
        displayCache.get(key)?.let { return it }
        readDisk(key)?.let {
            displayCache.put(key, it)
            return it
        }

        synchronized(lock) {
            // Checked again under the lock because another thread may have rendered this key while
            // this one waited.
            displayCache.get(key)?.let { return it }
            readDisk(key)?.let {
                displayCache.put(key, it)
                return it
            }

            val bitmap = renderPageLocked(file, pageIndex, scale) ?: return null
            displayCache.put(key, bitmap)
            // The bitmap is cached before the disk write is queued, so later lookups hit memory
            // while encoding runs.
            scheduleDiskWrite(key, bitmap)
            return bitmap
        }
    }

    private fun renderPageLocked(file: File, pageIndex: Int, scale: Float): Bitmap? {
        if (scale <= 0f) return null
        return try {
            val renderer = openSessionLocked(file) ?: return null
            if (pageIndex !in 0 until renderer.pageCount) return null
            renderer.openPage(pageIndex).use { page -> renderOpenedPage(page, scale) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * At scale 2, a 2000×3000 page gives 24M pixels. The loop shrinks the scale through 1.7, 1.445
     * and 1.228 to about 1.044, which gives 2088×3132, or 6.54M pixels. The loop stops once the
     * scale reaches 1, so renders at scale 1 or below keep full size.
     */
    private fun renderOpenedPage(page: PdfRenderer.Page, scale: Float): Bitmap? {
        if (scale <= 0f || page.width <= 0) return null
        var finalScale = scale
        var width = (page.width * finalScale).toInt().coerceAtLeast(1)
        var height = (page.height * finalScale).toInt().coerceAtLeast(1)
        // Shrink upscaled renders until the bitmap stays within 8 million pixels
        while (width.toLong() * height > 8_000_000L && finalScale > 1f) {
            finalScale *= 0.85f
            width = (page.width * finalScale).toInt().coerceAtLeast(1)
            height = (page.height * finalScale).toInt().coerceAtLeast(1)
        }
        return try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                // The white fill keeps unpainted areas white on screen and in the JPEG, which has
                // no alpha.
                eraseColor(Color.WHITE)
                val matrix = Matrix().apply { setScale(finalScale, finalScale) }
                page.render(this, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun openSessionLocked(file: File): PdfRenderer? {
        val path = file.absolutePath
        // Callers must hold lock. A matching path returns the open renderer without reopening.
        session?.let { existing ->
            if (existing.path == path) return existing.renderer
            closeSessionLocked()
        }

        return try {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // A corrupt or locked file fails here; its descriptor is closed before giving up.
            val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
            session = Session(path, pfd, renderer)
            renderer
        } catch (e: Exception) {
            null
        }
    }

    private fun closeSessionLocked() {
        // Each close has its own guard, so a failing renderer close still lets the descriptor
        // close and session clear.
        try { session?.renderer?.close() } catch (_: Exception) { }
        try { session?.pfd?.close() } catch (_: Exception) { }
        session = null
    }

    private fun scheduleDiskWrite(key: String, bmp: Bitmap) {
        // The writer thread works on this immutable copy and recycles it afterwards, so the cached
        // bitmap is never touched off the lock. If the copy fails, nothing is written.
        val copy = try {
            bmp.copy(Bitmap.Config.ARGB_8888, false)
        } catch (e: Exception) {
            null
        } ?: return
        diskWriteExecutor.execute {
            try {
                writeDisk(key, copy)
            } finally {
                try { copy.recycle() } catch (_: Exception) { }
            }
        }
    }

    private fun cacheKey(file: File, pageIndex: Int, scale: Float): String {
        // Length and modification time make an edited file miss its old entries. The scale is
        // rounded to two decimals, so 1.816 becomes "1.82".
        return "${file.absolutePath}|${file.length()}|${file.lastModified()}|$pageIndex|${"%.2f".format(scale)}"
    }

    private fun metaKey(file: File): String {
        return "m:${file.absolutePath}|${file.length()}|${file.lastModified()}"
    }

    private fun prefs() = appCtx?.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)

    private fun diskFile(key: String): File? {
        val dir = diskDir ?: return null
        // Hashing turns a key full of path separators into a flat 32-character name.
        return File(dir, "${md5(key)}.jpg")
    }

    private fun readDisk(key: String): Bitmap? {
        val file = diskFile(key) ?: return null
        if (!file.exists()) return null
        // A missing or undecodable file yields null, and the caller then renders the page again.
        return try { BitmapFactory.decodeFile(file.absolutePath) } catch (_: Exception) { null }
    }

    private fun writeDisk(key: String, bmp: Bitmap) {
        val file = diskFile(key) ?: return
        try {
            file.outputStream().use { output ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, output)
            }
            // Trimming after every write keeps the directory near its limit.
            trimDiskIfNeeded()
        } catch (_: Exception) { }
    }

    // Deletes the oldest files until the disk cache fits its size limit
    private fun trimDiskIfNeeded() {
        val dir = diskDir ?: return
        // Oldest first by modification time; reads do not touch files, so this is write order.
        // With 85 MB stored, files are deleted from the front until the total is at most 80 MB.
        val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        var index = 0
        while (total > DISK_CACHE_MAX_BYTES && index < files.size) {
            val f = files[index++]
            total -= f.length()
            f.delete()
        }
    }

    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each of the 16 digest bytes becomes two lowercase hex digits.
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Keeps the path, descriptor and renderer together so that they are matched and closed as one.
     */
    private data class Session(
        val path: String,
        val pfd: ParcelFileDescriptor,
        val renderer: PdfRenderer
    )
}
