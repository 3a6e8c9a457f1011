/*
 * Produces fixed-size cover thumbnails for files on remote shelves and keeps them in a
 * heap-bounded memory cache and an on-disk cache. Entry points check the caches, then register a
 * callback in the inflight map under inflightLock so that one coroutine per key does the load.
 * That coroutine dispatches by file extension to an image, EPUB, PDF or MOBI loader. Loaders
 * prefer range reads through RemoteShelfClient and download whole files only under size limits;
 * store writes the result to both caches and broadcasts REMOTE_COVER_CACHE. When the load ends,
 * successful or not, the waiting callbacks are drained from the inflight entry.
 */
package com.vellaren.client.manager

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.LruCache
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.EPUBCoverExtractor
import com.vellaren.client.tool.GlobalSetting
import com.vellaren.client.tool.MobiRemoteCoverExtractor
import com.vellaren.client.tool.PdfPageRenderer
import com.vellaren.client.tool.RemoteShelfClient
import com.vellaren.client.tool.WebDAVEntry
import com.vellaren.client.tool.ZipRemoteReader
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object RemoteCoverFetcher {

    /**
     * Action of the broadcast that store sends after each cover is written. The two extras below
     * carry the source id and remote path so receivers can match the broadcast to a shelf entry.
     */
    const val REMOTE_COVER_CACHE = "vellaren.remoteCoverDidCache"
    const val EXTRA_SOURCE_ID = "sourceId"
    const val EXTRA_REMOTE_PATH = "remotePath"

    /**
     * Covers leaving resize are exactly this size in pixels, and downscaleImageIfNeeded caps raw
     * images at twice the larger side, 840 px.
     */
    private const val coverW = 300
    private const val coverH = 420
    /**
     * EPUB and PDF files are downloaded whole only when their reported length is at most this. An
     * unknown length counts as too large, so such files get only the range-read attempt.
     */
    private const val epubPdfFallbackBytes = 50 * 1024 * 1024
    /**
     * Length of the leading slice handed to the PDF renderer before any whole-file download; a
     * file shorter than this is probed in full.
     */
    private const val pdfProbeBytes = 4 * 1024 * 1024
    /**
     * Images bigger than this are skipped. The check runs against the reported length before
     * downloading and against the real byte count after.
     */
    private const val imageMaxBytes = 20 * 1024 * 1024

    /**
     * SupervisorJob keeps one failing cover load from cancelling the others launched here. Work
     * runs on the IO dispatcher unless a launch names Main.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Bounded like ComicCoverManager's cache: capacity in KB, one eighth of the max heap. LruCache
     * is synchronized, so IO coroutines may store while the main thread reads.
     */
    private val memoryCache = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024) / 8).toInt()
    ) {
        // Sizes are counted in KB to match the capacity unit, so a 300x420 ARGB_8888 cover (504000
        // bytes) counts as 492.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * Maps a key to the callbacks waiting on its load; a key stays present from the first request
     * until its owner drains it. The fetch and fetchRemoteCover families share this map, so read
     * or change it only while holding inflightLock.
     */
    internal val inflight = mutableMapOf<String, MutableList<(Bitmap?) -> Unit>>()
    internal val inflightLock = Mutex()

    /**
     * Looks in memory first, then decodes the disk file named from the same key and promotes it
     * into memory. Returns null when neither exists or the file will not decode; disk decoding
     * runs on the calling thread.
     */
    fun cachedImage(sourceId: String, remotePath: String): Bitmap? {
        val key = cacheKey(sourceId, remotePath)
        memoryCache[key]?.let { return it }

        val file = diskFile(sourceId, key)
        if (!file.exists()) return null
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        memoryCache.put(key, bitmap)
        return bitmap
    }

    /**
     * Memory-only lookup with no disk access, used by fetch before it launches any work.
     */
    fun memoryImage(sourceId: String, remotePath: String): Bitmap? =
        memoryCache[cacheKey(sourceId, remotePath)]

    /**
     * Drops every cover of one source. Memory keys are matched by the "sourceId|" prefix from
     * cacheKey and disk files by the "sourceId_" prefix from diskFile. Memory is cleared before
     * returning, while disk deletion runs later on the scope.
     */
    fun removeCaches(sourceId: String) {
        val prefix = "$sourceId|"
        memoryCache.snapshot().keys.filter { it.startsWith(prefix) }.forEach { memoryCache.remove(it) }
        scope.launch {
            cacheDir().listFiles()?.filter { it.name.startsWith("${sourceId}_") }?.forEach { it.delete() }
        }
    }

    /**
     * Starts a background load, with an empty callback, for each non-directory entry whose name
     * needs a remote cover, so results arrive only through the caches and the broadcast. SMB
     * sources are addressed by path. Others need a URL from RemoteShelfClient.resourceURL, and
     * entries for which it returns null are skipped.
     */
    fun prefetchAll(
        source: RemoteSourceRecord,
        parentURL: URL,
        entries: List<WebDAVEntry>,
        pathFor: (WebDAVEntry) -> String,
        logicalParentPath: String = "/",
    ) {
        entries.forEach { entry ->
            if (entry.isDirectory || !ComicFileSupport.needsRemoteCoverFetch(entry.name)) return@forEach
            val remotePath = pathFor(entry)
            if (source.sourceType == RemoteSourceType.SMB) {
                fetch(source, remotePath, entry.name) { }
            } else {
                RemoteShelfClient.resourceURL(source, parentURL, entry.rawHref, logicalParentPath)?.let { url ->
                    fetch(source, url, remotePath, entry.name) { }
                }
            }
        }
    }

    /**
     * Path-based fetch: unsupported names and memory hits are answered at once on the caller's
     * thread. Otherwise the load runs on the IO scope and callbacks are invoked there, not on
     * Main. The disk cache is not read here.
     */
    fun fetch(
        source: RemoteSourceRecord,
        remotePath: String,
        fileName: String,
        onComplete: (Bitmap?) -> Unit,
    ) {
        if (!ComicFileSupport.needsRemoteCoverFetch(fileName)) {
            onComplete(null)
            return
        }

        val key = cacheKey(source.sourceId, remotePath)
        memoryImage(source.sourceId, remotePath)?.let {
            onComplete(it)
            return
        }

        scope.launch {
            // Only the first request for a key loads the cover; later ones wait for its result.
            inflightLock.withLock {
                val list = inflight.getOrPut(key) { mutableListOf() }
                // The list is non-empty only if an earlier request already registered and owns the
                // load. The first request finds the fresh empty list and becomes the owner.
                val existed = list.isNotEmpty()
                list.add(onComplete)
                if (existed) return@launch
            }

            var final: Bitmap? = null
            try {
                val image = loadCoverByPath(source, remotePath, fileName)
                // resize turns any decoded cover into a 300x420 bitmap; a null from the loader
                // stays null and nothing is stored.
                final = image?.let { resize(it) }
                if (final != null) {
                    store(source.sourceId, key, remotePath, final)
                }
            } catch (_: Exception) {
                // A damaged book or a failed disk write must still reach the waiters below.
            }

            // The entry is removed and copied under the lock, so callbacks run outside the lock
            // and any request after this point starts a new load.
            val callbacks = inflightLock.withLock { inflight.remove(key)?.toList() ?: emptyList() }
            callbacks.forEach { it(final) }
        }
    }

    /**
     * Same flow as the path variant, but bytes come from fileURL while remotePath only forms the
     * cache key and the broadcast extra.
     */
    fun fetch(
        source: RemoteSourceRecord,
        fileURL: URL,
        remotePath: String,
        fileName: String,
        onComplete: (Bitmap?) -> Unit,
    ) {
        if (!ComicFileSupport.needsRemoteCoverFetch(fileName)) {
            onComplete(null)
            return
        }

        val key = cacheKey(source.sourceId, remotePath)
        memoryImage(source.sourceId, remotePath)?.let {
            onComplete(it)
            return
        }

        scope.launch {
            inflightLock.withLock {
                val list = inflight.getOrPut(key) { mutableListOf() }
                val existed = list.isNotEmpty()
                list.add(onComplete)
                if (existed) { return@launch }
            }

            var final: Bitmap? = null
            try {
                val image = loadCoverByPath(source, fileURL, fileName)
                final = image?.let { resize(it) }
                if (final != null) {
                    store(source.sourceId, key, remotePath, final)
                }
            } catch (_: Exception) { }

            val callbacks = inflightLock.withLock { inflight.remove(key)?.toList() ?: emptyList() }
            callbacks.forEach { it(final) }
        }
    }

    /**
     * Exposes the private URL-based dispatcher to other code in the module.
     */
    internal suspend fun loadCover(source: RemoteSourceRecord, fileURL: URL, fileName: String): Bitmap? =
        loadCoverByPath(source, fileURL, fileName)

    /**
     * Picks a loader from the text after the last dot, ignoring case: "Book.AZW3" selects
     * fetchMobiCover. A name with no dot is matched as an empty extension.
     */
    internal suspend fun loadCoverByPath(source: RemoteSourceRecord, remotePath: String, fileName: String): Bitmap? =
        when (fileName.substringAfterLast('.', "").lowercase()) {
            in ComicFileSupport.imageExtensions -> fetchImageCover(source, remotePath)
            "epub" -> fetchEPUBCover(source, remotePath)
            "pdf" -> fetchPDFCover(source, remotePath)
            in setOf("mobi", "azw", "azw3") -> fetchMobiCover(source, remotePath)
            else -> null
        }

    private suspend fun loadCoverByPath(source: RemoteSourceRecord, fileURL: URL, fileName: String): Bitmap? =
        when (fileName.substringAfterLast('.', "").lowercase()) {
            in ComicFileSupport.imageExtensions -> fetchImageCover(source, fileURL)
            "epub" -> fetchEPUBCover(source, fileURL)
            "pdf" -> fetchPDFCover(source, fileURL)
            in setOf("mobi", "azw", "azw3") -> fetchMobiCover(source, fileURL)
            else -> null
        }

    /**
     * Asks for the length first so an oversized image is rejected without downloading it. When the
     * length is unknown, the body is fetched and its real size checked instead. Failed requests
     * and undecodable data give null.
     */
    private suspend fun fetchImageCover(source: RemoteSourceRecord, remotePath: String): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, remotePath).getOrNull()
        if (size != null && size > imageMaxBytes) return null
        val data = RemoteShelfClient.fetch(source, remotePath).getOrNull() ?: return null
        if (data.size > imageMaxBytes) return null
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return downscaleImageIfNeeded(bitmap)
    }

    private suspend fun fetchImageCover(source: RemoteSourceRecord, url: URL): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, url).getOrNull()
        if (size != null && size > imageMaxBytes) return null
        val data = RemoteShelfClient.fetch(source, url).getOrNull() ?: return null
        if (data.size > imageMaxBytes) return null
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return downscaleImageIfNeeded(bitmap)
    }

    /**
     * Tries range reads of the ZIP first and crops a hit to cover size. Only if that fails and the
     * length is known and at most 50 MB is the whole book downloaded into a temp file for
     * EPUBCoverExtractor; the temp file is deleted in every case.
     */
    private suspend fun fetchEPUBCover(source: RemoteSourceRecord, remotePath: String): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, remotePath).getOrNull()
        val cover = tryEPUBRangeCover(source, remotePath, size)
        if (cover != null) return resize(cover)
        if ((size ?: Int.MAX_VALUE) > epubPdfFallbackBytes) return null

        val data = RemoteShelfClient.fetch(source, remotePath).getOrNull() ?: return null
        val tmp = File.createTempFile("epub_cover_", ".epub", GlobalSetting.app.cacheDir)
        try {
            tmp.outputStream().use { it.write(data) }
            return resize(EPUBCoverExtractor.coverBitmap(tmp))
        } finally {
            tmp.delete()
        }
    }

    private suspend fun fetchEPUBCover(source: RemoteSourceRecord, url: URL): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, url).getOrNull()
        val cover = tryEPUBRangeCover(source, url, size)
        if (cover != null) return resize(cover)
        if ((size ?: Int.MAX_VALUE) > epubPdfFallbackBytes) return null

        val data = RemoteShelfClient.fetch(source, url).getOrNull() ?: return null
        val tmp = File.createTempFile("epub_cover_", ".epub", GlobalSetting.app.cacheDir)
        try {
            tmp.outputStream().use { it.write(data) }
            return resize(EPUBCoverExtractor.coverBitmap(tmp))
        } finally {
            tmp.delete()
        }
    }

    /**
     * Walks the EPUB structure with range reads: container.xml gives the OPF path, and the OPF
     * gives the cover href, which is resolved against the OPF's folder. A missing container or OPF
     * path falls back to scanning the whole archive, and an unreadable OPF ends with null. A
     * missing href or an undecodable cover image falls back to scanning under the OPF folder.
     */
    private suspend fun tryEPUBRangeCover(source: RemoteSourceRecord, remotePath: String, fileSize: Int?): Bitmap? {
        val fetchRange: suspend (Int, Int) -> Result<ByteArray> = { offset, length ->
            RemoteShelfClient.fetchRange(source, remotePath, offset, length)
        }
        val zip = ZipRemoteReader(fetchRange)
        val containerData = zip.data("META-INF/container.xml", fileSize).getOrNull()
            ?: return epubFallbackCover(zip, fileSize, "")
        val container = String(containerData, Charsets.UTF_8)

        val opfPath = EPUBCoverExtractor.parseOPFPathForRemote(container)
            ?: return epubFallbackCover(zip, fileSize, "")

        val opfData = zip.data(opfPath, fileSize).getOrNull() ?: return null
        val opf = String(opfData, Charsets.UTF_8)
        // For "OEBPS/content.opf" this is "OEBPS". An OPF at the archive root gives an empty
        // string, which later means no folder filter.
        val baseDir = opfPath.substringBeforeLast('/', "")

        val coverHref = EPUBCoverExtractor.parseCoverHrefForRemote(opf)
            ?: return epubFallbackCover(zip, fileSize, baseDir)

        val coverPath = EPUBCoverExtractor.resolvePathForRemote(baseDir, coverHref)
        zip.data(coverPath, fileSize).getOrNull()?.let { data ->
            BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return it }
        }

        return epubFallbackCover(zip, fileSize, baseDir)
    }

    /**
     * URL variant of the range walk above, with identical fallbacks.
     */
    private suspend fun tryEPUBRangeCover(source: RemoteSourceRecord, url: URL, fileSize: Int?): Bitmap? {
        val fetchRange: suspend (Int, Int) -> Result<ByteArray> = { offset, length ->
            RemoteShelfClient.fetchRange(source, url, offset, length)
        }
        val zip = ZipRemoteReader(fetchRange)
        val containerData = zip.data("META-INF/container.xml", fileSize).getOrNull()
            ?: return epubFallbackCover(zip, fileSize, "")
        val container = String(containerData, Charsets.UTF_8)

        val opfPath = EPUBCoverExtractor.parseOPFPathForRemote(container)
            ?: return epubFallbackCover(zip, fileSize, "")

        val opfData = zip.data(opfPath, fileSize).getOrNull() ?: return null
        val opf = String(opfData, Charsets.UTF_8)
        val baseDir = opfPath.substringBeforeLast('/', "")

        val coverHref = EPUBCoverExtractor.parseCoverHrefForRemote(opf)
            ?: return epubFallbackCover(zip, fileSize, baseDir)

        val coverPath = EPUBCoverExtractor.resolvePathForRemote(baseDir, coverHref)
        zip.data(coverPath, fileSize).getOrNull()?.let { data ->
            BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return it }
        }

        return epubFallbackCover(zip, fileSize, baseDir)
    }

    /**
     * Lists the archive entries through range reads and returns the first image entry that
     * decodes, cropped to cover size. With a base path such as "OEBPS", only entries under
     * "OEBPS/" are candidates.
     */
    private suspend fun epubFallbackCover(zip: ZipRemoteReader, fileSize: Int?, basePath: String): Bitmap? {
        val entries = zip.allEntries(fileSize).getOrNull() ?: return null
        val imageExts = setOf("jpg", "jpeg", "png", "gif", "webp")
        val prefix = if (basePath.isEmpty()) null else "${ZipRemoteReader.normalizeZipPath(basePath)}/"

        // Candidates are fetched and decoded in turn until one succeeds. For "OEBPS/img/a.jpg" and
        // "OEBPS/Cover.PNG", Cover.PNG is tried first because the match ignores case.
        entries
            .filter { entry ->
                val path = ZipRemoteReader.normalizeZipPath(entry.path)
                // The extension is compared in lower case against the fixed set, so ".JPG"
                // qualifies.
                val ext = path.substringAfterLast('.').lowercase()
                if (ext !in imageExts) return@filter false
                if (prefix != null && !path.startsWith(prefix)) return@filter false
                true
            }
            // Images whose path mentions "cover" come first, then alphabetical order.
            .sortedWith(compareBy({ !it.path.lowercase().contains("cover") }, { it.path.lowercase() }))
            .forEach { entry ->
                zip.data(entry.path, fileSize).getOrNull()?.let { data ->
                    BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return resize(it) }
                }
            }
        return null
    }

    /**
     * Renders page 0 from the leading bytes first. For a 1 MB file probeLen is the whole 1 MB; for
     * a 100 MB file or an unknown length it is 4 MB. If that render fails, the whole file is
     * downloaded only when its known length is at most 50 MB.
     */
    private suspend fun fetchPDFCover(source: RemoteSourceRecord, remotePath: String): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, remotePath).getOrNull()
        val probeLen = min(pdfProbeBytes, size ?: pdfProbeBytes)
        RemoteShelfClient.fetchRange(source, remotePath, 0, probeLen).getOrNull()
            ?.let { pdfBitmapFromBytes(it)?.let { b -> return b } }

        if ((size ?: Int.MAX_VALUE) > epubPdfFallbackBytes) return null
        RemoteShelfClient.fetch(source, remotePath).getOrNull()
            ?.let { return pdfBitmapFromBytes(it) }
        return null
    }

    private suspend fun fetchPDFCover(source: RemoteSourceRecord, url: URL): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, url).getOrNull()
        val probeLen = min(pdfProbeBytes, size ?: pdfProbeBytes)
        RemoteShelfClient.fetchRange(source, url, 0, probeLen).getOrNull()
            ?.let { pdfBitmapFromBytes(it)?.let { b -> return b } }

        if ((size ?: Int.MAX_VALUE) > epubPdfFallbackBytes) return null
        RemoteShelfClient.fetch(source, url).getOrNull()
            ?.let { return pdfBitmapFromBytes(it) }
        return null
    }

    /**
     * MobiRemoteCoverExtractor is given the total length and a range reader. An unknown or
     * non-positive length returns null before any range request.
     */
    private suspend fun fetchMobiCover(source: RemoteSourceRecord, remotePath: String): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, remotePath).getOrNull() ?: return null
        if (size <= 0) return null
        val fetchRange: suspend (Int, Int) -> Result<ByteArray> = { offset, length ->
            RemoteShelfClient.fetchRange(source, remotePath, offset, length)
        }
        return resize(MobiRemoteCoverExtractor.coverBitmap(size, fetchRange))
    }

    private suspend fun fetchMobiCover(source: RemoteSourceRecord, url: URL): Bitmap? {
        val size = RemoteShelfClient.contentLength(source, url).getOrNull() ?: return null
        if (size <= 0) return null
        val fetchRange: suspend (Int, Int) -> Result<ByteArray> = { offset, length ->
            RemoteShelfClient.fetchRange(source, url, offset, length)
        }
        return resize(MobiRemoteCoverExtractor.coverBitmap(size, fetchRange))
    }

    /**
     * The renderer takes a file, so the bytes go to a temp file in the cache dir, deleted whether
     * rendering succeeds, returns null or throws. Any exception becomes null, which lets a
     * truncated probe fall through to the full download.
     */
    private fun pdfBitmapFromBytes(data: ByteArray): Bitmap? {
        val tmp = File.createTempFile("pdf_cover_", ".pdf", GlobalSetting.app.cacheDir)
        return try {
            tmp.outputStream().use { it.write(data) }
            PdfPageRenderer.renderThumbnail(tmp, 0)
        } catch (_: Exception) {
            null
        } finally {
            tmp.delete()
        }
    }

    /**
     * Caps the larger side at 840 px, keeping the aspect ratio: a 2000x1000 image becomes 840x420,
     * while 800x600 is returned unchanged. Bitmaps with a zero side are passed through as they
     * are.
     */
    private fun downscaleImageIfNeeded(image: Bitmap): Bitmap {
        val target = max(coverW, coverH) * 2
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return image

        val scale = min(1f, target.toFloat() / max(width, height).toFloat())
        if (scale >= 1f) return image

        val targetW = (width * scale).toInt().coerceAtLeast(1)
        val targetH = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(image, targetW, targetH, true)
    }

    /**
     * Center-crops into a 300x420 canvas filled with light gray; the larger of the two scale
     * factors makes the image cover the whole canvas. A 600x600 source gets scale max(0.5, 0.7) =
     * 0.7 and is drawn 420x420 at left -60, top 0, so 60 px are cut from each side.
     */
    private fun resize(image: Bitmap?): Bitmap? {
        image ?: return null
        val output = Bitmap.createBitmap(coverW, coverH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(0xFFE8E8E8.toInt())

        val scale = max(
            coverW.toFloat() / image.width,
            coverH.toFloat() / image.height,
        )
        val scaledW = image.width * scale
        val scaledH = image.height * scale
        val left = (coverW - scaledW) * 0.5f
        val top = (coverH - scaledH) * 0.5f

        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(left, top)
        }
        canvas.drawBitmap(image, matrix, Paint(Paint.ANTI_ALIAS_FLAG))
        return output
    }

    /**
     * The "|" separator is what removeCaches matches on when clearing one source's memory entries.
     */
    private fun cacheKey(sourceId: String, remotePath: String): String = "$sourceId|$remotePath"

    /**
     * Lives under filesDir, not cacheDir, and is created on first use.
     */
    internal fun cacheDir(): File {
        val dir = File(GlobalSetting.app.filesDir, "RemoteCoverCache")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Hashing the key gives a 64-character hex name whatever the path contains. The sourceId
     * prefix is what removeCaches deletes by.
     */
    private fun diskFile(sourceId: String, key: String): File {
        val digest = sha256(key)
        return File(cacheDir(), "${sourceId}_$digest.jpg")
    }

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Puts the cover in memory, writes it to disk as JPEG at quality 85, then broadcasts. If the
     * disk write throws, the broadcast is not sent and the exception reaches the caller, which
     * fetch catches.
     */
    internal fun store(sourceId: String, key: String, remotePath: String, image: Bitmap) {
        memoryCache.put(key, image)
        val file = diskFile(sourceId, key)
        file.outputStream().use { out ->
            image.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        GlobalSetting.app.sendBroadcast(
            Intent(REMOTE_COVER_CACHE).putExtra(EXTRA_SOURCE_ID, sourceId).putExtra(EXTRA_REMOTE_PATH, remotePath)
        )
    }

    /**
     * Suspending variant for callers with their own key. It checks memory and disk through
     * cachedImage and runs the load inside the caller's coroutine, while every callback, cache
     * hits included, is posted to Main.
     */
    suspend fun fetchRemoteCover(
        source: RemoteSourceRecord,
        remotePath: String,
        fileName: String,
        key: String,
        onComplete: (Bitmap?) -> Unit
    ) {
        cachedImage(source.sourceId, remotePath)?.let { cached ->
            scope.launch(Dispatchers.Main) { onComplete(cached) }
            return
        }
        // Only the first caller for a key loads the cover; later callers just wait for its result.
        var isOwner = false
        inflightLock.withLock {
            // If a load is already running, the callback joins its list; only when no entry exists
            // does this caller create it and become the owner.
            inflight[key]?.add(onComplete)
            if (!inflight.containsKey(key)) {
                inflight[key] = mutableListOf(onComplete)
                isOwner = true
            }
        }
        if (!isOwner) return
        var image: Bitmap? = null
        try {
            image = loadCoverByPath(source, remotePath, fileName)
            if (image != null) store(source.sourceId, key, remotePath, image)
        } finally {
            // Removing the entry under the lock hands every waiter, the owner included, this one result
            // (null when the load threw or was cancelled); a caller arriving afterward starts a new load.
            val callbacks = withContext(NonCancellable) {
                inflightLock.withLock { inflight.remove(key) ?: emptyList() }
            }
            for (cb in callbacks) {
                scope.launch(Dispatchers.Main) { cb(image) }
            }
        }
    }

    /**
     * Same as fetchRemoteCover, but loads from fileURL; remotePath only names the cache entry and
     * the broadcast extra.
     */
    suspend fun fetchRemoteCoverFromUrl(
        source: RemoteSourceRecord,
        remotePath: String,
        fileURL: URL,
        fileName: String,
        key: String,
        onComplete: (Bitmap?) -> Unit
    ) {
        cachedImage(source.sourceId, remotePath)?.let { cached ->
            scope.launch(Dispatchers.Main) { onComplete(cached) }
            return
        }
        // Only the first caller for a key loads the cover; later callers just wait for its result.
        var isOwner = false
        inflightLock.withLock {
            inflight[key]?.add(onComplete)
            if (!inflight.containsKey(key)) {
                inflight[key] = mutableListOf(onComplete)
                isOwner = true
            }
        }
        if (!isOwner) return
        var image: Bitmap? = null
        try {
            image = loadCover(source, fileURL, fileName)
            if (image != null) store(source.sourceId, key, remotePath, image)
        } finally {
            // Taking the list under the lock means every waiter, the owner included, gets this result,
            // even null (as when the load threw or was cancelled); later callers start a fresh load.
            val callbacks = withContext(NonCancellable) {
                inflightLock.withLock { inflight.remove(key) ?: emptyList() }
            }
            for (cb in callbacks) {
                scope.launch(Dispatchers.Main) { cb(image) }
            }
        }
    }

    /**
     * Thin pass-through to RemoteShelfClient.fetchRange with the arguments unchanged, like the
     * three helpers below.
     */
    suspend fun fetchMobiRange(source: RemoteSourceRecord, remotePath: String, from: Int, to: Int): Result<ByteArray> =
        RemoteShelfClient.fetchRange(source, remotePath, from, to)

    internal suspend fun fetchMobiCoverRange(record: RemoteSourceRecord, url: URL, start: Int, end: Int): Result<ByteArray> {
        return RemoteShelfClient.fetchRange(record, url, start, end)
    }

    internal suspend fun tryEpubCoverPathRange(record: RemoteSourceRecord, remotePath: String, start: Int, end: Int): Result<ByteArray> {
        return RemoteShelfClient.fetchRange(record, remotePath, start, end)
    }

    internal suspend fun tryEpubCoverRange(record: RemoteSourceRecord, url: URL, start: Int, end: Int): Result<ByteArray> {
        return RemoteShelfClient.fetchRange(record, url, start, end)
    }
}
