/*
 * Runs a NanoHTTPD server on port 8888 that serves an upload page, a logo, a JSON listing of the
 * app's Library folder, file downloads, deletes and multipart uploads. Each uploaded part is
 * parsed into a cache temp folder by WiFiMultipartParser, moved into Library, imported through
 * ComicLibraryManager and then registered through ComicsUploadManager, and it is rolled back if a
 * later step fails. Request threads post batch-progress changes to the main looper, driven by the
 * x-upload-index, x-upload-total and x-upload-name headers, and each change is announced by a
 * broadcast limited to this package. start sets appContext, so no broadcast is sent before it.
 */
package com.vellaren.client.manager

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.vellaren.client.R
import com.vellaren.client.model.ComicImportResult
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.WiFiMultipartParser
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.NetworkInterface
import java.net.URLDecoder
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * 局域网 Wi-Fi 上传服务。
 */
object ComicWiFiTransferManager {

    /**
     * Broadcast actions; the notify methods send them with setPackage, so only receivers inside
     * this app get them.
     */
    const val WIFI_SESSION_UPDATE = "vellaren.wifiSessionDidUpdate"
    const val WIFI_UPLOAD_PROGRESS_UPDATE = "vellaren.wifiUploadProgressDidUpdate"

    private const val PORT = 8888

    /**
     * Request threads never write the progress fields directly; they post here, so the fields
     * change in the order the posts were made.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var server: WiFiServer? = null
    private var appContext: Context? = null

    /**
     * Files accepted since the last start; upload appends to it inside a main-looper post, and
     * resetSession clears it.
     */
    val sessionReceivedFiles = mutableListOf<WiFiSessionReceivedFile>()
    @Volatile
    var showProgressSection = false
    @Volatile
    var isUploading = false
    @Volatile
    var uploadProgress = 0f

    /**
     * Starts at 1 and is coerced to at least 1 wherever it divides, so progress math never divides
     * by zero.
     */
    private var batchTotal = 1
    private var batchCompleted = 0
    private var currentFileIndex = 0
    private var currentUploadFileName = ""

    val isRunning: Boolean
        get() = server?.isAlive == true

    fun start(context: Context): Boolean {
        // A second start on a live server returns early without resetting, so the current
        // session's list and progress survive.
        if (server?.isAlive == true) return true
        resetSession()
        appContext = context.applicationContext
        return try {
            server = WiFiServer(context.applicationContext, PORT)
            // NanoHTTPD start(timeout, daemon): a timeout of 0 means no socket read timeout, and
            // false makes a non-daemon listener thread; any exception here, such as the port being
            // taken, yields false.
            server?.start(0, false)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun stop() {
        // The session state is not cleared here; it stays readable until the next start resets it.
        server?.stop()
        server = null
    }

    val isWiFiAvailable: Boolean
        get() = localWiFiIP() != null

    fun serverUrl(): String? = localWiFiIP()?.let { "http://$it:$PORT/" }

    fun uploadStatusText(context: Context): String {
        val total = batchTotal.coerceAtLeast(1)
        return if (isUploading) {
            // Shows a one-based position, so index 2 of 3 reads "3/3"; coerceAtMost stops an index
            // beyond the batch from showing as 4/3.
            val position = (currentFileIndex + 1).coerceAtMost(total)
            if (currentUploadFileName.isEmpty()) {
                "${context.getString(R.string.wifi_receiving)} $position/$total"
            } else {
                context.getString(R.string.wifi_uploading_file, position, total, currentUploadFileName)
            }
        } else {
            context.getString(R.string.wifi_upload_done)
        }
    }

    private fun resetSession() {
        sessionReceivedFiles.clear()
        showProgressSection = false
        isUploading = false
        uploadProgress = 0f
        batchTotal = 1
        batchCompleted = 0
        currentFileIndex = 0
        currentUploadFileName = ""
    }

    /**
     * Counts finished files plus the fraction of the current one; index 1, fraction 0.5 and total
     * 4 give 1.5 / 4 = 0.375.
     */
    private fun overallProgress(fileFraction: Float): Float {
        val total = batchTotal.coerceAtLeast(1)
        return ((currentFileIndex + fileFraction) / total).coerceIn(0f, 1f)
    }

    private fun applyBatchHeaders(headers: Map<String, String>) {
        mainHandler.post {
            // Both index and total must parse as integers; if either is missing or malformed, the
            // whole post does nothing.
            val index = headers["x-upload-index"]?.toIntOrNull() ?: return@post
            val total = headers["x-upload-total"]?.toIntOrNull()?.coerceAtLeast(1) ?: return@post
            // Index 0 marks the start of a new batch, so the completed count from any earlier
            // batch is dropped.
            if (index == 0) {
                batchCompleted = 0
            }
            batchTotal = total
            currentFileIndex = index.coerceIn(0, total - 1)
            // A missing or empty name header keeps the previous file name rather than clearing it.
            headers["x-upload-name"]?.let { name ->
                decodeHeader(name)?.takeIf { it.isNotEmpty() }?.let { currentUploadFileName = it }
            }
            showProgressSection = true
            isUploading = true
            uploadProgress = overallProgress(0f)
            notifyProgressOnMain()
        }
    }

    private fun finishCurrentUpload(headers: Map<String, String>) {
        mainHandler.post { finishCurrentUploadOnMain(headers) }
    }

    /** 单文件上传完成后更新批次进度（主线程调用）。 */
    private fun finishCurrentUploadOnMain(headers: Map<String, String>) {
        // Falls back to the current state when headers are absent, which is the path a
        // single-request upload takes.
        val index = headers["x-upload-index"]?.toIntOrNull() ?: currentFileIndex
        val total = (headers["x-upload-total"]?.toIntOrNull() ?: batchTotal).coerceAtLeast(1)
        batchTotal = total
        currentFileIndex = index.coerceIn(0, total - 1)
        // maxOf keeps completion from going down, so a late response for index 1 after three files
        // finished leaves the count at 3.
        batchCompleted = maxOf(batchCompleted, currentFileIndex + 1)

        // With total 4 and 2 completed, progress is 0.5; once completed reaches 4, the batch ends
        // at exactly 1.
        uploadProgress = (batchCompleted.toFloat() / total).coerceIn(0f, 1f)
        if (batchCompleted >= total) {
            isUploading = false
            uploadProgress = 1f
        } else {
            isUploading = true
        }
        notifyProgressOnMain()
    }

    private fun decodeHeader(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null
        return try {
            // Percent-decodes the header, so '+' becomes a space; if decoding throws, the raw text
            // is used unchanged.
            URLDecoder.decode(raw, "UTF-8")
        } catch (_: Exception) {
            raw
        }
    }

    private fun notifySession() {
        mainHandler.post { notifySessionOnMain() }
    }

    private fun notifyProgress() {
        mainHandler.post { notifyProgressOnMain() }
    }

    private fun notifySessionOnMain() {
        val ctx = appContext ?: return
        ctx.sendBroadcast(
            Intent(WIFI_SESSION_UPDATE).setPackage(ctx.packageName)
        )
    }

    private fun notifyProgressOnMain() {
        val ctx = appContext ?: return
        ctx.sendBroadcast(
            Intent(WIFI_UPLOAD_PROGRESS_UPDATE).setPackage(ctx.packageName)
        )
    }

    /**
     * Takes the first interface whose lowercased name contains wlan or eth, or equals en0, and in
     * it the first non-loopback address with no ':' in its text, which is IPv4; any exception
     * yields null.
     */
    private fun localWiFiIP(): String? {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).firstNotNullOfOrNull { iface ->
                val name = iface.name.lowercase()
                if (!name.contains("wlan") && !name.contains("eth") && name != "en0") {
                    return@firstNotNullOfOrNull null
                }
                Collections.list(iface.inetAddresses).firstNotNullOfOrNull { addr ->
                    if (addr.isLoopbackAddress) return@firstNotNullOfOrNull null
                    val host = addr.hostAddress ?: return@firstNotNullOfOrNull null
                    if (host.contains(':')) null else host
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Appends a counter before the extension until the name is free, so a.cbz becomes a_1.cbz,
     * then a_2.cbz; a name with no dot becomes a_1.
     */
    private fun uniqueLibraryFile(dir: File, name: String): File {
        val target = File(dir, name)
        if (!target.exists()) return target
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var i = 1
        while (true) {
            val candidateName = if (ext.isEmpty()) "${base}_$i" else "${base}_$i.$ext"
            val candidate = File(dir, candidateName)
            if (!candidate.exists()) return candidate
            i++
        }
    }

    private class WiFiServer(
        private val app: Context,
        port: Int
    ) : NanoHTTPD(port) {

        /**
         * Caches the encoded logo, including an empty array, so a failed decode is not retried on
         * later requests.
         */
        private var logoPng: ByteArray? = null

        /**
         * "/", "/logo.png" and "/upload" must match exactly, while the two /api paths match by
         * prefix; the HTTP method separates listing from deleting on /api/files.
         */
        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri
            val method = session.method

            if (method == Method.GET && (uri == "/" || uri.isEmpty())) {
                return htmlPage()
            }
            if (method == Method.GET && uri == "/logo.png") {
                return logo()
            }
            if (method == Method.GET && uri.startsWith("/api/files")) {
                return jsonFiles()
            }
            if (method == Method.GET && uri.startsWith("/api/download")) {
                return download(session)
            }
            if (method == Method.DELETE && uri.startsWith("/api/files")) {
                return deleteFile(session)
            }
            if (method == Method.POST && uri == "/upload") {
                return upload(session)
            }
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_PLAINTEXT,
                "404"
            )
        }

        private fun htmlPage(): Response {
            // The asset is read again on every page request; nothing is cached.
            val html = app.assets.open("wifi_upload.html").use { it.readBytes() }
            return newFixedLengthResponse(
                Response.Status.OK,
                "text/html; charset=utf-8",
                ByteArrayInputStream(html),
                html.size.toLong()
            )
        }

        private fun logo(): Response {
            val png = logoPng ?: loadLogoPng().also { logoPng = it }
            if (png.isEmpty()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
            }
            return newFixedLengthResponse(
                Response.Status.OK,
                "image/png",
                ByteArrayInputStream(png),
                png.size.toLong()
            )
        }

        private fun loadLogoPng(): ByteArray {
            val bitmap = BitmapFactory.decodeResource(app.resources, R.drawable.home_logoicon)
                ?: return ByteArray(0)
            val output = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            return output.toByteArray()
        }

        private fun jsonFiles(): Response {
            val files = mutableListOf<Map<String, Any>>()
            val dir = File(app.filesDir, "Library")
            // listFiles gives null when Library does not exist yet, which produces {"files":[]};
            // only regular files at the top level are listed, each as a name and byte size.
            dir.listFiles()?.filter { it.isFile }?.forEach {
                files.add(mapOf("name" to it.name, "size" to it.length()))
            }
            val json = Gson().toJson(mapOf("files" to files))
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/json; charset=utf-8",
                json
            )
        }

        /** 仅返回直接位于 Library 目录下的文件，防止 name 中的 ../ 越界访问。 */
        private fun libraryFile(name: String): File? {
            val libraryDir = File(app.filesDir, "Library")
            val file = File(app.filesDir, "Library/$name")
            return try {
                // A nested name such as sub/x.cbz is also rejected, because its canonical parent
                // is sub rather than Library; a failure to canonicalize counts as not found.
                if (file.canonicalFile.parentFile == libraryDir.canonicalFile) file else null
            } catch (_: Exception) {
                null
            }
        }

        private fun download(session: IHTTPSession): Response {
            // parms holds the decoded query and form parameters, so the file is picked by ?name=.
            val name = session.parms["name"] ?: return notFound()
            val file = libraryFile(name) ?: return notFound()
            if (!file.exists()) return notFound()
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/octet-stream",
                file.inputStream(),
                file.length()
            )
        }

        private fun deleteFile(session: IHTTPSession): Response {
            val name = session.parms["name"] ?: return json(mapOf("ok" to false))
            val file = libraryFile(name)
            // Short-circuit evaluation means delete runs only on a resolved, existing file, and
            // the library is reloaded only after a real deletion.
            val deleted = file != null && file.exists() && file.delete()
            if (deleted) {
                ComicLibraryManager.reloadLibrary()
            }
            return json(mapOf("ok" to deleted))
        }

        private fun upload(session: IHTTPSession): Response {
            val tempDir = File(app.cacheDir, "wifi_upload")
            tempDir.mkdirs()
            return try {
                // NanoHTTPD stores header names in lowercase, which is why every lookup below uses
                // lowercase keys.
                val headers = HashMap(session.headers)
                // Posted before the body is parsed, so the UI can show the file as started while
                // its bytes are still arriving.
                if (headers["x-upload-index"] != null) {
                    applyBatchHeaders(headers)
                }
                val parts = WiFiMultipartParser.parse(session, tempDir)

                val libraryDir = File(app.filesDir, "Library").apply { mkdirs() }
                val received = mutableListOf<WiFiSessionReceivedFile>()

                parts.forEach { part ->
                    try {
                        if (!ComicFileSupport.isSupported(part.fileName)) return@forEach
                        val name = WiFiMultipartParser.sanitizeFileName(part.fileName)
                        val dest = uniqueLibraryFile(libraryDir, name)
                        // When renaming the temp file fails, the code copies it and then deletes
                        // it instead.
                        if (!part.file.renameTo(dest)) {
                            part.file.copyTo(dest, overwrite = true)
                            part.file.delete()
                        }
                        val result: ComicImportResult? = ComicLibraryManager.importLibraryFile(dest)
                        // A failed or duplicate import removes the copied file, and the part is
                        // not counted as received.
                        if (result == null || result.isDuplicate) {
                            dest.delete()
                            return@forEach
                        }
                        // Blocks this request thread until the callback runs, so the HTTP response
                        // waits for registration; the latch also makes the callback's write to
                        // uploadOk visible after await.
                        val latch = CountDownLatch(1)
                        var uploadOk = false
                        ComicsUploadManager.addComicsRecord(listOf(result.comicName)) { ok ->
                            uploadOk = ok
                            latch.countDown()
                        }
                        latch.await()
                        if (uploadOk) {
                            received.add(
                                WiFiSessionReceivedFile(dest.name, dest.length())
                            )
                        } else {
                            // Registration failed, so the library entry and the file are removed
                            // to undo the import.
                            ComicLibraryManager.deleteItems(setOf(result.itemId))
                            dest.delete()
                        }
                    } catch (_: Exception) {
                        // A part that fails is skipped; the batch still finishes with the others.
                    } finally {
                        // Runs for every outcome; after a successful rename the temp file no
                        // longer exists, so this only clears leftovers.
                        if (part.file.exists()) part.file.delete()
                    }
                }

                val count = received.size
                val hasStartHeader = headers["x-upload-index"] != null

                // Queued on the same looper after applyBatchHeaders's post, so it always sees the
                // batch values set for this request.
                mainHandler.post {
                    if (!hasStartHeader) {
                        // 单请求上传：采用 batchTotal=1，从 0 直接涨到完成。
                        showProgressSection = true
                        isUploading = true
                        batchTotal = 1
                        currentFileIndex = 0
                        batchCompleted = 0
                        currentUploadFileName = received.firstOrNull()?.fileName ?: ""
                        // With batchTotal 1, this is 0.5; finishCurrentUploadOnMain then sets
                        // completed to 1, which ends the batch at 1.
                        uploadProgress = overallProgress(0.5f)
                    }
                    sessionReceivedFiles.addAll(received)
                    notifySessionOnMain()
                    finishCurrentUploadOnMain(headers)
                }

                // ok is true only when at least one part was accepted, for example
                // {"ok":true,"count":2,"error":""}.
                json(mapOf("ok" to (count > 0), "count" to count, "error" to ""))
            } catch (_: OutOfMemoryError) {
                json(mapOf("ok" to false, "count" to 0, "error" to "oom"))
            } catch (_: Exception) {
                json(mapOf("ok" to false, "count" to 0))
            }
        }

        private fun json(
            payload: Map<String, Any>,
            status: Response.Status = Response.Status.OK
        ): Response {
            val bytes = Gson().toJson(payload)
            return newFixedLengthResponse(
                status,
                "application/json; charset=utf-8",
                bytes
            )
        }

        private fun notFound(): Response =
            newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404")
    }
}
