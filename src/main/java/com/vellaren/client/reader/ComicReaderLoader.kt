/*
 * Turns a file chosen for reading into a list of ComicReaderPage values, then supplies full
 * bitmaps, thumbnails and display sizes for those pages. load picks a path by lowercase extension.
 * A lone image becomes one FilePage, and a PDF becomes PdfPage entries sized from cached or
 * freshly read metadata. Archives, EPUB and MOBI files are unpacked into cache directories and
 * read back as FilePages in sorted or spine order. init must run before any load, size or bitmap
 * call, because the context and caches are lateinit and reading them earlier throws. Thumbnails
 * are kept in an in-memory LRU keyed by page identity and target size.
 */
package com.vellaren.client.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.os.ParcelFileDescriptor
import android.util.LruCache

import com.vellaren.client.cache.ArchiveUnpackCache
import com.vellaren.client.cache.EpubUnpackCache
import com.vellaren.client.cache.MobiEpubCache
import com.vellaren.client.tool.ArchivePathUtils
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.EpubSpineImageLoader
import com.vellaren.client.tool.ExtraArchiveHelper
import com.vellaren.client.tool.MobiCoverExtractor
import com.vellaren.client.tool.PdfPageRenderer
import com.vellaren.client.tool.RarArchiveHelper
import com.vellaren.client.tool.ZipArchiveHelper

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import net.lingala.zip4j.ZipFile

/** 漫画阅读页加载 */
object ComicReaderLoader {

    /**
     * Set once in init; loadBitmap passes it to the PDF renderer, so PdfPage bitmaps need init to
     * have run.
     */
    private lateinit var app: Context
    private lateinit var epubCache: EpubUnpackCache
    private lateinit var archiveCache: ArchiveUnpackCache
    private lateinit var mobiCache: MobiEpubCache
    private const val THUMB_MAX_PIXEL = 160
    /**
     * With the default entry size of one, the LruCache holds up to 256 thumbnails, whatever their
     * byte size.
     */
    private val thumbCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(256) {}

    /**
     * Stores the application context rather than the one passed in, then builds all three unpack
     * caches and initialises the PDF renderer from it.
     */
    fun init(context: Context) {
        app = context.applicationContext
        epubCache = EpubUnpackCache(app)
        archiveCache = ArchiveUnpackCache(app)
        mobiCache = MobiEpubCache(app)
        PdfPageRenderer.init(app)
    }

    /**
     * Only a PDF whose page metadata was saved earlier by loadPdf returns true; every other type
     * returns false.
     */
    fun canSkipLoading(file: File): Boolean =
        when (file.extension.lowercase(Locale.ROOT)) {
            "pdf" -> PdfPageRenderer.hasMeta(file)
            else -> false
        }

    /**
     * Extensions match case-insensitively, so "Page.JPG" becomes "jpg" and yields a single
     * FilePage. Unsupported types and failed loads both return null.
     */
    fun load(file: File): List<ComicReaderPage>? {
        val ext = file.extension.lowercase(Locale.ROOT)
        if (ext in ComicFileSupport.imageExtensions) {
            return listOf(ComicReaderPage.FilePage(file))
        }
        return when (ext) {
            "pdf" -> loadPdf(file)
            "cbz", "zip" -> loadZip(file)
            "cbr", "rar" -> loadRar(file)
            "epub" -> loadEpub(file)
            "mobi", "azw", "azw3" -> loadMobi(file)
            "7z", "gz", "tgz", "tar" -> loadExtraArchive(file)
            else -> null
        }
    }

    /**
     * Decodes at full size with no sampling; the result is null when the file or entry cannot be
     * decoded.
     */
    fun loadBitmap(page: ComicReaderPage): Bitmap? =
        when (page) {
            is ComicReaderPage.FilePage ->
                BitmapFactory.decodeFile(page.path.absolutePath)
            is ComicReaderPage.ZipPage ->
                ZipArchiveHelper.readBitmap(page.archive, page.entryPath)
            is ComicReaderPage.RarPage ->
                RarArchiveHelper.readBitmap(page.archive, page.entryPath)
            is ComicReaderPage.PdfPage ->
                PdfPageRenderer.renderForDisplay(app, page.file, page.pageIndex)
        }

    data class PixelSize(val width: Int, val height: Int)

    /** 滚动模式展示尺寸（竖向按短边等宽缩放，横向按原图比例适配视口） */
    fun scrollDisplaySize(
        boundsW: Int,
        boundsH: Int,
        page: ComicReaderPage,
        vertical: Boolean
    ): PixelSize {
        /**
         * Non-positive bounds fall back to at least 1 pixel per side, e.g. (0, 800) gives (1,
         * 800).
         */
        if (boundsW <= 0 || boundsH <= 0) {
            return PixelSize(maxOf(boundsW, 1), maxOf(boundsH, 1))
        }
        val shortSide = minOf(boundsW, boundsH)
        val landscape = boundsW > boundsH
        val src = imagePixelSize(page)
        /**
         * With an unknown source size, a horizontal landscape viewport gets a portrait box 0.7
         * times the short side wide. Otherwise the height is the short side times 1.414. For a
         * 1080x1920 vertical viewport that is 1080x1527.
         */
        if (src == null || src.width <= 0 || src.height <= 0) {
            return if (!vertical && landscape) {
                PixelSize((shortSide * 0.7f).toInt().coerceAtLeast(1), shortSide)
            } else {
                PixelSize(shortSide, (shortSide * 1.414f).toInt().coerceAtLeast(1))
            }
        }
        /**
         * Vertical mode fixes the width to the short side and scales the height, so a 800x1200
         * image in 1080x1920 gets scale 1.35 and becomes 1080x1620.
         */
        return if (vertical) {
            val w = shortSide
            val scale = w.toFloat() / src.width
            val h = (src.height * scale).toInt().coerceAtLeast(1)
            PixelSize(w, h)
        } else {
            // Horizontal mode fits the whole image in the viewport with the smaller ratio. For
            // 800x1200 in 1920x1080, min(2.4, 0.9) = 0.9 gives 720x1080.
            val scale = minOf(
                boundsW.toFloat() / src.width,
                boundsH.toFloat() / src.height
            )
            PixelSize(
                (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1)
            )
        }
    }

    /**
     * Zip and RAR pages read the entire entry into memory just to read its header. PDF pages
     * report the size that loadPdf stored, taken from the first page.
     */
    fun imagePixelSize(page: ComicReaderPage): PixelSize? =
        when (page) {
            is ComicReaderPage.FilePage -> pixelSizeFromFile(page.path)
            is ComicReaderPage.ZipPage ->
                ZipArchiveHelper.readBytes(page.archive, page.entryPath)?.let { pixelSizeFromBytes(it) }
            is ComicReaderPage.RarPage ->
                RarArchiveHelper.readBytes(page.archive, page.entryPath)?.let { pixelSizeFromBytes(it) }
            is ComicReaderPage.PdfPage ->
                PixelSize(page.pageWidth.coerceAtLeast(1), page.pageHeight.coerceAtLeast(1))
        }

    private fun pixelSizeFromFile(file: File): PixelSize? {
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; a failed
        // decode leaves them non-positive, which returns null.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var w = opts.outWidth
        var h = opts.outHeight
        if (w <= 0 || h <= 0) return null
        // When the EXIF orientation turns the image by 90 degrees, width and height swap so the
        // size matches how it is shown. Any EXIF read error keeps the raw size.
        try {
            val orient = ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            if (needsSwap(orient)) {
                val t = w
                w = h
                h = t
            }
        } catch (_: Exception) {
        }
        return PixelSize(w, h)
    }

    private fun pixelSizeFromBytes(data: ByteArray): PixelSize? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        var w = opts.outWidth
        var h = opts.outHeight
        if (w <= 0 || h <= 0) return null
        try {
            // Same as pixelSizeFromFile, but the EXIF orientation is read from the in-memory
            // bytes.
            val orient = ExifInterface(ByteArrayInputStream(data)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            if (needsSwap(orient)) {
                val t = w
                w = h
                h = t
            }
        } catch (_: Exception) {
        }
        return PixelSize(w, h)
    }

    /** 页面缩略图（带内存缓存） */
    fun loadThumbnail(page: ComicReaderPage, maxPixel: Int = THUMB_MAX_PIXEL): Bitmap? {
        // maxPixel is part of the key, so the same page cached at two sizes takes two entries.
        val key = thumbnailKey(page, maxPixel)
        thumbCache.get(key)?.let { return it }
        // File pages decode subsampled, while zip and RAR pages decode in full and then scale. A
        // null result is never cached, so a failing page is retried on every call.
        val thumb = when (page) {
            is ComicReaderPage.FilePage -> decodeSampled(page.path.absolutePath, maxPixel)
            is ComicReaderPage.ZipPage ->
                ZipArchiveHelper.readBitmap(page.archive, page.entryPath)
                    ?.let { scaleDown(it, maxPixel) }
            is ComicReaderPage.RarPage ->
                RarArchiveHelper.readBitmap(page.archive, page.entryPath)
                    ?.let { scaleDown(it, maxPixel) }
            is ComicReaderPage.PdfPage ->
                PdfPageRenderer.renderThumbnail(page.file, page.pageIndex, maxPixel)
        } ?: return null
        thumbCache.put(key, thumb)
        return thumb
    }

    /**
     * The type prefix keeps, for example, a FilePage and a PdfPage on the same path from sharing a
     * key.
     */
    private fun thumbnailKey(page: ComicReaderPage, maxPixel: Int): String =
        when (page) {
            is ComicReaderPage.FilePage -> "f:${page.path.absolutePath}|$maxPixel"
            is ComicReaderPage.ZipPage -> "z:${page.archive.absolutePath}|${page.entryPath}|$maxPixel"
            is ComicReaderPage.RarPage -> "r:${page.archive.absolutePath}|${page.entryPath}|$maxPixel"
            is ComicReaderPage.PdfPage ->
                "p:${page.file.absolutePath}|${page.pageIndex}|$maxPixel"
        }

    private fun decodeSampled(path: String, maxPixel: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val optsLoad = BitmapFactory.Options().apply {
            // inSampleSize is the power of two from sampleSize; the decoder shrinks each side by
            // that factor.
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPixel)
            inJustDecodeBounds = false
        }
        return BitmapFactory.decodeFile(path, optsLoad)
    }

    private fun sampleSize(width: Int, height: Int, maxPixel: Int): Int {
        var inSampleSize = 1
        // Doubles until both sides fit. For 1200x1800 with maxPixel 160: 1800/8 = 225 is still too
        // big, and 1800/16 = 112 fits, so the result is 16.
        while (width / inSampleSize > maxPixel || height / inSampleSize > maxPixel) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /**
     * Bitmaps that already fit are returned as is. Larger ones get a new bitmap whose long side is
     * maxPixel, e.g. 1000x1500 becomes 106x160.
     */
    private fun scaleDown(src: Bitmap, maxPixel: Int): Bitmap {
        val max = maxOf(src.width, src.height)
        if (max <= maxPixel) return src
        val scale = maxPixel.toFloat() / max
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    /**
     * These four EXIF orientations include a quarter turn, so the displayed width and height are
     * the stored ones swapped.
     */
    private fun needsSwap(orient: Int): Boolean =
        when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE
            -> true
            else -> false
        }

    private fun loadPdf(file: File): List<ComicReaderPage>? {
        // With saved metadata, the pages are built without opening the PDF at all.
        PdfPageRenderer.loadMeta(file)?.let { meta ->
            return (0 until meta.pageCount).map { index ->
                ComicReaderPage.PdfPage(
                    file,
                    index,
                    meta.pageWidth,
                    meta.pageHeight
                )
            }
        }
        return try {
            // use closes the renderer and descriptor even on the early return below. A PDF with
            // zero pages returns null, not an empty list.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    if (renderer.pageCount <= 0) return null
                    // Only page 0 is measured, and every PdfPage in the document gets that width
                    // and height.
                    val (pageW, pageH) = renderer.openPage(0).use { page ->
                        page.width.coerceAtLeast(1) to page.height.coerceAtLeast(1)
                    }
                    // Saving the metadata lets later loads and canSkipLoading take the fast path.
                    PdfPageRenderer.saveMeta(
                        file,
                        PdfPageRenderer.Meta(renderer.pageCount, pageW, pageH)
                    )
                    (0 until renderer.pageCount).map { index ->
                        ComicReaderPage.PdfPage(file, index, pageW, pageH)
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun loadZip(file: File): List<ComicReaderPage>? {
        // A directory already marked ready is reused without touching the archive.
        archiveCache.cachedUnpackDir(file)?.let { dir ->
            return sortedImages(dir).map { ComicReaderPage.FilePage(it) }
        }
        // Order matters: prepare the directory, list image entries, extract them, and mark the
        // cache ready only after extraction succeeds. An archive with no image entries returns
        // null.
        val dir = archiveCache.prepareUnpackDir(file) ?: return null
        val entries = ZipArchiveHelper.sortedImagePaths(file)
        if (entries.isEmpty()) return null
        if (!ZipArchiveHelper.extractImages(file, entries, dir)) return null
        archiveCache.markReady(file)
        return sortedImages(dir).map { ComicReaderPage.FilePage(it) }
    }

    private fun loadRar(file: File): List<ComicReaderPage>? {
        // Same cache-then-extract flow as loadZip, using the RAR helper.
        archiveCache.cachedUnpackDir(file)?.let { dir ->
            return sortedImages(dir).map { ComicReaderPage.FilePage(it) }
        }
        val dir = archiveCache.prepareUnpackDir(file) ?: return null
        val entries = RarArchiveHelper.sortedImagePaths(file)
        if (entries.isEmpty()) return null
        if (!RarArchiveHelper.extractImages(file, entries, dir)) return null
        archiveCache.markReady(file)
        return sortedImages(dir).map { ComicReaderPage.FilePage(it) }
    }

    private fun loadExtraArchive(file: File): List<ComicReaderPage>? {
        // Same cache-then-extract flow as loadZip, for 7z, gz, tgz and tar through the extra
        // archive helper.
        archiveCache.cachedUnpackDir(file)?.let { dir ->
            return sortedImages(dir).map { ComicReaderPage.FilePage(it) }
        }
        val dir = archiveCache.prepareUnpackDir(file) ?: return null
        val entries = ExtraArchiveHelper.sortedImagePaths(file)
        if (entries.isEmpty()) return null
        if (!ExtraArchiveHelper.extractImages(file, entries, dir)) return null
        archiveCache.markReady(file)
        return sortedImages(dir).map { ComicReaderPage.FilePage(it) }
    }

    private fun loadEpub(file: File): List<ComicReaderPage>? {
        // A ready EPUB unpack directory skips unzipping entirely.
        epubCache.cachedUnpackDir(file)?.let { dir ->
            return epubImages(dir)
        }

        val unpackDir = epubCache.prepareUnpackDir(file) ?: return null
        // The whole EPUB is unzipped, not only images, and the cache is marked ready before the
        // spine is read.
        if (!unzip(file, unpackDir)) return null
        epubCache.markReady(file)
        return epubImages(unpackDir)
    }

    private fun loadMobi(file: File): List<ComicReaderPage>? {
        // A hit in the unpack cache makes any leftover converted EPUB unneeded, so it is removed.
        loadMobiFromUnpackCache(file)?.let { pages ->
            mobiCache.removeCachedEpub(file)
            return pages
        }

        // A converted EPUB left by an earlier attempt is reused; only without one does the MOBI
        // get converted.
        val cachedEpub = mobiCache.cachedEpub(file)
        val epubFile = cachedEpub ?: mobiCache.epubFileForConvert(file)

        if (cachedEpub == null) {
            if (!MobiCoverExtractor.convertToEpub(file, epubFile)) return null
        }

        // The cache is marked ready and the intermediate EPUB deleted only after the spine yields
        // pages. A failed unzip or spine read keeps the EPUB for the next try.
        val unpackDir = mobiCache.prepareUnpackDir(file) ?: return null
        if (!unzip(epubFile, unpackDir)) return null
        val pages = epubSpinePages(unpackDir) ?: return null
        mobiCache.markReady(file)
        mobiCache.removeCachedEpub(file)
        return pages
    }

    private fun loadMobiFromUnpackCache(file: File): List<ComicReaderPage>? {
        val dir = mobiCache.cachedUnpackDir(file) ?: return null
        return epubSpinePages(dir)
    }

    private fun unzip(epub: File, dest: File): Boolean {
        return try {
            // The trailing separator stops a sibling such as "book2" from passing the prefix check
            // for "book".
            val destRoot = dest.canonicalPath + File.separator
            ZipFile(epub).use { zip ->
                zip.fileHeaders.forEach { entry ->
                    if (entry.isDirectory) return@forEach
                    val target = File(dest, entry.fileName)
                    // 跳过解压后会落到目标目录之外的条目
                    if (!target.canonicalPath.startsWith(destRoot)) return@forEach
                    target.parentFile?.mkdirs()
                    // Each entry is streamed straight to disk. Any exception ends the whole unzip
                    // with false, and files already written stay in place.
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(target).use { output -> input.copyTo(output) }
                    }
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Walks the whole tree and keeps image files whose slash-normalised relative path is not
     * ignored. It then orders them with ArchivePathUtils.comparePath on their full paths.
     */
    private fun sortedImages(root: File): List<File> =
        root.walkTopDown()
            .filter { file ->
                file.isFile &&
                    file.extension.lowercase(Locale.ROOT) in ComicFileSupport.imageExtensions &&
                    !ArchivePathUtils.isIgnored(
                        file.relativeTo(root).path.replace('\\', '/')
                    )
            }
            .sortedWith { a, b -> ArchivePathUtils.comparePath(a.path, b.path) }
            .toList()

    /**
     * Delegates to epubSpinePages, so EPUB pages follow spine order, not file-name order.
     */
    private fun epubImages(root: File): List<ComicReaderPage.FilePage>? =
        epubSpinePages(root)

    /**
     * A null from the spine loader passes through as null, which the load paths treat as failure.
     */
    private fun epubSpinePages(root: File): List<ComicReaderPage.FilePage>? =
        EpubSpineImageLoader.imageFiles(root)?.map { ComicReaderPage.FilePage(it) }
}
