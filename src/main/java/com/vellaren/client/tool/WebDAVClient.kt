/*
 * Talks to a WebDAV server over OkHttp. It maps logical shelf paths to percent-encoded request
 * URLs under the server's mount path, lists folders with a Depth 1 PROPFIND, and fetches files
 * whole, by byte range or with resume. The constructor splits the saved base URL into an origin
 * and a mount path once, and requestURL joins them with each caller path. PROPFIND replies pass
 * through parsePropfind, appendEntry and entryName to become a sorted entry list. Public calls run
 * on Dispatchers.IO, return failures inside Result, and turn HTTP status codes into
 * WebDAVException through httpError; the companion's pure helpers normalize and store source
 * records.
 */
package com.vellaren.client.tool

import android.net.Uri
import android.util.Base64
import android.util.Xml
import com.vellaren.client.R
import com.vellaren.client.model.RemoteSourceRecord
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

/**
 * The source's username, with the resolved password, goes out as a Basic Authorization header on
 * every request built here, whichever of the two HTTP clients sends it.
 */
class WebDAVClient(
    private val source: RemoteSourceRecord,
    /** When set, overrides [RemoteSourceRecord.password] for this connection only; empty means no password. */
    private val passwordOverride: String? = null,
) {
    /**
     * Redirects are not followed here, so requestBytes can follow them by hand and drop the
     * Authorization header when a redirect leaves the original origin; connect, read and write
     * timeouts are all 30 seconds.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    // File GETs and their probes follow a server's redirect to storage; PROPFIND follows its own
    // in requestBytes.
    private val fileHttp = http.newBuilder().followRedirects(true).build()
    private val originURL: String
    /**
     * Every logical path is resolved under this path; the record's own path wins over the base
     * URL's path unless the record's path is the root.
     */
    private val mountPath: String
    /**
     * Resolved once from the override or the record, so applyAuth never reads the record's
     * password again.
     */
    private val password: String?

    init {
        val (origin, mountPathRaw) = splitOriginMount(
            normalizeBaseURL(source.baseURL.orEmpty(), ""),
        )
        originURL = origin
        // Percent escapes in the stored path are undone first, so "/My%20Books" and "/My Books"
        // give the same mount.
        val decodedPath = decodeURLPath(source.path ?: "/")
        mountPath =
            normalizeShelfMountPath(
                decodedPath.takeIf { it != "/" } ?: mountPathRaw,
                mountPathRaw,
            )
        // A non-null override replaces the record's password, and an empty override means no
        // password at all; with a null override the record's password is used unchanged.
        password =
            if (passwordOverride != null) passwordOverride.ifEmpty { null }
            else source.password
    }

    /** PROPFIND the mount root (same depth rules as [list]). */
    suspend fun testConnection(): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The entries are discarded, so success only means the PROPFIND came back 2xx and
            // parsed; any failure stays inside the Result.
            list("/").map { }
        }

    /**
     * Directory form of the URL, with a trailing slash so relative hrefs in the reply resolve
     * inside the folder; null when there is no origin or the URL cannot be built.
     */
    fun listURL(forPath: String): URL? = requestURL(forPath, directory = true)

    suspend fun list(path: String): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = listURL(path) ?: throw WebDAVException(message = msg(R.string.remote_invalid_url))
                // The logical path is passed on so entryName can strip it from hrefs when the
                // response URL path is the root.
                listAtSync(url, path)
            }
        }

    private fun listAtSync(url: URL, logicalPath: String = "/"): List<WebDAVEntry> {
        // The trailing slash is added even to URLs from outside, because some servers answer a
        // slashless folder URL with a redirect or an error.
        val folderURL = directoryURL(url) ?: throw WebDAVException(message = msg(R.string.remote_invalid_url))
        // Depth 1 returns the folder itself plus its direct children; entryName drops the folder's
        // own entry.
        val data = requestBytes(folderURL, "PROPFIND", propfindBody, "1")
        return parsePropfind(data, normalizePath(logicalPath), folderURL)
    }

    /**
     * Fresh download with no kept bytes and an unknown total, whose byte progress becomes a
     * fraction, e.g. 512 of 2048 bytes reports 0.25; nothing is reported while the total is
     * unknown or zero.
     */
    suspend fun download(
        remotePath: String,
        dest: File,
        onProgress: ((Double) -> Unit)? = null,
    ): Result<File> =
        download(remotePath, dest, 0L, null) { received, total ->
            if (total != null && total > 0L && onProgress != null) {
                onProgress(received.toDouble() / total.toDouble())
            }
        }

    /**
     * Download with resume support.
     * [byteProgress] reports (receivedTotalBytes, totalBytes-or-null).
     */
    suspend fun download(
        remotePath: String,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: ((Long, Long?) -> Unit)?,
    ): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The file form of the URL has no trailing slash, unlike the listing form.
                val url = requestURL(remotePath, directory = false) ?: throw WebDAVException(message = msg(R.string.remote_invalid_url))
                downloadAtSync(url, dest, existingBytes, knownTotal, byteProgress)
            }
        }

    /**
     * Same fraction wrapper as the path-based download, for a URL already resolved from a listing
     * href.
     */
    suspend fun downloadAt(
        url: URL,
        dest: File,
        onProgress: ((Double) -> Unit)? = null,
    ): Result<File> =
        downloadAt(url, dest, 0L, null) { received, total ->
            if (total != null && total > 0L && onProgress != null) {
                onProgress(received.toDouble() / total.toDouble())
            }
        }

    suspend fun downloadAt(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: ((Long, Long?) -> Unit)?,
    ): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                downloadAtSync(url, dest, existingBytes, knownTotal, byteProgress)
            }
        }

    private fun downloadAtSync(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: ((Long, Long?) -> Unit)?,
    ): File {
        val request = buildRequest(url, "GET")
        // Derived from fileHttp, so storage redirects are still followed, but reads may stall up
        // to 120 seconds instead of 30.
        val longTimeout = fileHttp.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        return try {
            RemoteResumableDownload.download(
                client = longTimeout,
                request = request,
                dest = dest,
                existingBytes = existingBytes,
                knownTotal = knownTotal,
                progress = byteProgress,
            )
        } catch (e: Exception) {
            // An exception whose message is "HTTP 404" yields code 404 and is rethrown as the
            // localized HTTP error; any other message parses to 0, and the original exception is
            // rethrown untouched.
            val code = e.message?.removePrefix("HTTP ")?.toIntOrNull() ?: 0
            if (code > 0) throw httpError(code) else throw e
        }
    }

    /** Start a child PROPFIND from a resolved href (folder or file). */
    suspend fun listAt(url: URL, logicalPath: String = "/"): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            // The URL may be a file href; directoryURL still turns it into a folder form before
            // the PROPFIND.
            runCatching { listAtSync(url, logicalPath) }
        }

    suspend fun fetchBytes(url: URL): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching { fetchBytesSync(url) }
        }

    suspend fun fetchRange(url: URL, offset: Int, length: Int): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching { fetchRangeSync(url, offset, length) }
        }

    suspend fun contentLength(url: URL): Result<Int?> =
        withContext(Dispatchers.IO) {
            runCatching { contentLengthSync(url) }
        }

    /**
     * File form of a logical path, for callers that need a direct GET URL without listing first.
     */
    fun resourceURL(path: String): URL? = requestURL(path, directory = false)

    /**
     * Normalizes the path, places it under the mount, percent-encodes each segment and appends the
     * result to the origin; null when there is no origin or URL construction throws.
     */
    private fun requestURL(path: String, directory: Boolean): URL? {
        if (originURL.isEmpty()) return null
        var full = normalizePath(path)
        // "/" maps to the WebDAV mount; other paths are resolved under it.
        when {
            // With mount "/dav": "/" becomes "/dav", "/dav" and "/dav/a" are kept, and "/a"
            // becomes "/dav/a" through resolvePath; with mount "/" every path is kept as given.
            full == "/" && mountPath != "/" -> full = mountPath
            full == mountPath -> Unit
            full.startsWith("$mountPath/") -> Unit
            mountPath != "/" -> full = resolvePath(mountPath, full)
        }
        // Encoding decodes first, so a path that arrives already escaped is not escaped twice.
        val encodedPath = buildEncodedURLPath(full)
        val base = originURL.trimEnd('/')
        return try {
            val url = URL(if (encodedPath == "/") "$base/" else "$base$encodedPath")
            if (directory) directoryURL(url) else url
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchBytesSync(url: URL): ByteArray {
        // fileHttp follows redirects, so a 302 to another storage host still returns the bytes; an
        // empty body gives an empty array.
        fileHttp.newCall(buildRequest(url, "GET")).execute().use { response ->
            if (response.code !in 200..299) throw httpError(response.code)
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * HTTP Range download.
     * Sends Range: bytes=offset-(offset+length-1) and slices the response safely.
     */
    private fun fetchRangeSync(url: URL, offset: Int, length: Int): ByteArray {
        // A zero or negative length returns an empty array without sending any request.
        if (length <= 0) return ByteArray(0)
        // Range ends are inclusive, e.g. offset 100 and length 10 send "bytes=100-109".
        val end = offset + length - 1
        val request = buildRequest(url, "GET").newBuilder()
            .header("Range", "bytes=$offset-$end")
            .build()
        fileHttp.newCall(request).execute().use { response ->
            if (response.code != 206 && response.code !in 200..299) throw httpError(response.code)
            val data = response.body?.bytes() ?: ByteArray(0)
            // Servers that ignore Range send the whole file with 200, so the body is trimmed to
            // the requested window by sliceRangeData.
            return sliceRangeData(data, response.header("Content-Range"), offset, length)
        }
    }

    /** Total length of the resource (HEAD → Range 0-0 → PROPFIND). */
    private fun contentLengthSync(url: URL): Int? {
        probeHeadLength(url)?.takeIf { it > 0 }?.let { return it }
        probeRangeTotalLength(url)?.takeIf { it > 0 }?.let { return it }
        return probePropfindLength(url)
    }

    private fun probeHeadLength(url: URL): Int? =
        try {
            // Any non-2xx status, a missing or non-numeric Content-Length, or a thrown exception
            // all give null, so the caller moves on.
            fileHttp.newCall(buildRequest(url, "HEAD")).execute().use { response ->
                if (response.code !in 200..299) null
                else response.header("Content-Length")?.toIntOrNull()
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Asks for one byte and reads the total after the slash of Content-Range, e.g. "bytes
     * 0-0/5000" gives 5000; without a usable total, Content-Length is tried instead.
     */
    private fun probeRangeTotalLength(url: URL): Int? =
        try {
            val request = buildRequest(url, "GET").newBuilder()
                .header("Range", "bytes=0-0")
                .build()
            fileHttp.newCall(request).execute().use { response ->
                if (response.code !in 200..299) null
                else parseContentRangeTotal(response.header("Content-Range"))
                    ?: response.header("Content-Length")?.toIntOrNull()
            }
        } catch (_: Exception) {
            null
        }

    private fun probePropfindLength(url: URL): Int? =
        try {
            // Depth 0 asks about the resource itself only, and this body requests just
            // getcontentlength.
            val data = requestBytes(url, "PROPFIND", propfindLengthBody, "0")
            parseGetContentLength(String(data, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }

    /**
     * Sends the request and follows up to five redirects by hand, resending the same method, body
     * and Depth; it returns the body of the first 2xx reply.
     */
    private fun requestBytes(
        url: URL,
        method: String,
        body: ByteArray? = null,
        depth: String? = null,
    ): ByteArray {
        var current = url
        repeat(5) {
            val request = buildRequest(current, method, body, depth).let {
                // Credentials go only to URLs with the same scheme, host and port as the first
                // URL; any other hop gets the request without its Authorization header.
                if (sameOrigin(url, current)) it
                else it.newBuilder().removeHeader("Authorization").build()
            }
            http.newCall(request).execute().use { response ->
                when (response.code) {
                    in 200..299 -> return response.body?.bytes() ?: ByteArray(0)
                    // 303 and every other status fall to the error branch, so only these four
                    // codes are followed.
                    301, 302, 307, 308 -> {
                        val location = response.header("Location")?.trim().orEmpty()
                        // A redirect without a Location header cannot be followed and is reported
                        // with its own status code.
                        if (location.isEmpty()) throw httpError(response.code)
                        current = try {
                            when {
                                // An absolute Location is used as is; a relative one such as
                                // "/dav/x/" is resolved against the URL that just redirected.
                                location.startsWith("http", ignoreCase = true) -> URL(location)
                                else -> URL(current, location)
                            }
                        } catch (_: Exception) {
                            throw httpError(response.code)
                        }
                    }
                    else -> throw httpError(response.code)
                }
            }
        }
        // Reached only after five redirects in a row without a 2xx reply.
        throw WebDAVException(message = msg(R.string.remote_invalid_url))
    }

    /**
     * Builds every request sent by this client: User-Agent, optional Basic auth and optional Depth
     * header, with an XML body and Accept header only when a body is given.
     */
    private fun buildRequest(
        url: URL,
        method: String,
        body: ByteArray? = null,
        depth: String? = null,
    ): Request {
        val builder = Request.Builder()
            .url(url.toString())
            .header("User-Agent", "vellaren")
        applyAuth(builder)
        if (depth != null) {
            builder.header("Depth", depth)
        }
        if (body != null) {
            val mediaType = "application/xml; charset=utf-8".toMediaType()
            // PROPFIND needs a body here; GET and HEAD take the null-body branch below, which
            // OkHttp requires for them.
            builder.method(method, body.toRequestBody(mediaType))
            builder.header("Accept", "application/xml")
        } else {
            builder.method(method, null)
        }
        return builder.build()
    }

    /**
     * Adds nothing when the username is null or blank, so anonymous servers receive no
     * Authorization header at all; a missing password is sent as an empty one, e.g. "user:".
     */
    private fun applyAuth(builder: Request.Builder) {
        val username = source.username?.trim().orEmpty()
        if (username.isEmpty()) return
        val pwd = password.orEmpty()
        val raw = "$username:$pwd".toByteArray(Charsets.UTF_8)
        builder.header("Authorization", "Basic " + Base64.encodeToString(raw, Base64.NO_WRAP))
    }

    /**
     * Builds the localized message from the status code, and for 401 and 503 appends a hint on a
     * new line; other codes get no hint.
     */
    private fun httpError(code: Int): WebDAVException {
        val base = GlobalSetting.app.getString(R.string.remote_http_error_format, code)
        val hint = when (code) {
            401 -> "\n" + GlobalSetting.app.getString(R.string.remote_http_401_hint)
            503 -> "\n" + GlobalSetting.app.getString(R.string.remote_http_503_hint)
            else -> ""
        }
        return WebDAVException(code, base + hint)
    }

    private fun msg(res: Int): String = GlobalSetting.app.getString(res)

    private fun sameOrigin(a: URL, b: URL): Boolean {
        val portA = if (a.port == -1) a.defaultPort else a.port
        val portB = if (b.port == -1) b.defaultPort else b.port
        return a.protocol.equals(b.protocol, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            portA == portB
    }

    /**
     * Example for offset 100 and length 10: a 10-byte body is returned as is; with a Content-Range
     * total and at least 10 bytes, the first 10 are kept; a full 200 body of 110 bytes or more
     * gives bytes 100 to 109; any other body of at least 10 bytes gives its last 10; a shorter
     * body is returned unchanged.
     */
    private fun sliceRangeData(
        data: ByteArray,
        contentRange: String?,
        offset: Int,
        length: Int,
    ): ByteArray {
        if (data.size == length) return data
        if (parseContentRangeTotal(contentRange) != null && data.size >= length) {
            return data.copyOf(length)
        }
        if (data.size >= offset + length) {
            return data.copyOfRange(offset, offset + length)
        }
        if (offset > 0 && data.size >= length) {
            return data.copyOfRange(data.size - length, data.size)
        }
        return data
    }

    /**
     * Reads the part after the last slash, e.g. "bytes 0-99/5000" gives 5000; an unknown total
     * "*", a missing slash or a number that does not fit an Int gives null.
     */
    private fun parseContentRangeTotal(value: String?): Int? {
        if (value.isNullOrEmpty()) return null
        val slash = value.lastIndexOf('/')
        if (slash < 0) return null
        val total = value.substring(slash + 1).trim()
        if (total == "*") return null
        return total.toIntOrNull()
    }

    /**
     * Scans the raw XML text instead of parsing it, so only the "d:" prefix or no prefix is
     * matched; the first pattern that matches decides, even when its number is too large for an
     * Int.
     */
    private fun parseGetContentLength(xml: String): Int? {
        val patterns = listOf(
            Regex("<d:getcontentlength>(\\d+)</d:getcontentlength>", RegexOption.IGNORE_CASE),
            Regex("<getcontentlength>(\\d+)</getcontentlength>", RegexOption.IGNORE_CASE),
        )
        for (regex in patterns) {
            val match = regex.find(xml) ?: continue
            return match.groupValues.getOrNull(1)?.toIntOrNull()
        }
        return null
    }

    companion object {
        /**
         * Listing body; parsePropfind reads only href, the collection marker in resourcetype, and
         * getcontentlength from the reply.
         */
        private val propfindBody =
            """
            <?xml version="1.0" encoding="utf-8"?>
            <d:propfind xmlns:d="DAV:">
            <d:prop><d:displayname/><d:resourcetype/><d:getcontentlength/></d:prop>
            </d:propfind>
            """.trimIndent().toByteArray(Charsets.UTF_8)

        private val propfindLengthBody =
            """
            <?xml version="1.0" encoding="utf-8"?>
            <d:propfind xmlns:d="DAV:">
            <d:prop><d:getcontentlength/></d:prop>
            </d:propfind>
            """.trimIndent().toByteArray(Charsets.UTF_8)

        fun normalizeBaseURL(server: String, port: String): String {
            val trimmed = server.trim()
            if (trimmed.isEmpty()) return trimmed
            val parseable =
                if (trimmed.startsWith("http", ignoreCase = true)) trimmed else "https://$trimmed"
            val uri = Uri.parse(parseable)
            val host = uri.host ?: return parseable
            val portTrimmed = port.trim()
            val builder = uri.buildUpon().clearQuery().fragment("")
            if (portTrimmed.isNotEmpty()) {
                // A non-numeric, zero or negative port is ignored, and the URL keeps whatever
                // authority it already had.
                portTrimmed.toIntOrNull()?.takeIf { it > 0 }?.let { p ->
                    builder.encodedAuthority("$host:$p")
                }
            }
            var path = uri.path?.takeIf { it.isNotEmpty() } ?: "/"
            // For hosts containing this domain the path is forced under "/dav", e.g. "/" becomes
            // "/dav" and "/books" becomes "/dav/books"; paths already starting with "/dav" stay as
            // they are.
            if (host.contains("jianguoyun.com", ignoreCase = true)) {
                when {
                    path.isEmpty() || path == "/" -> path = "/dav"
                    !path.startsWith("/dav") -> {
                        if (!path.startsWith("/")) path = "/$path"
                        path = "/dav" + path
                    }
                }
            }
            builder.path(path)
            return builder.build().toString()
        }

        /** Origin + WebDAV mount path parsed from [server] and [port]. */
        fun parseWebDAVMount(server: String, port: String = ""): Pair<String, String> =
            splitOriginMount(normalizeBaseURL(server, port))

        fun splitOriginMount(merged: String): Pair<String, String> {
            val uri = Uri.parse(merged)
            val host = uri.host ?: return merged to "/"
            if (host.isEmpty()) return merged to "/"
            val path = uri.path?.takeIf { it.isNotEmpty() } ?: "/"
            val mount = normalizePath(path)
            val origin =
                uri.buildUpon()
                    .path("/")
                    .clearQuery()
                    .fragment("")
                    .build()
                    .toString()
            return origin to mount
        }

        /**
         * Normalize shelf path so mount root is never duplicated (e.g. /alist/ + alist/books).
         * Mount root maps to [serverMount]; folders nest under it.
         */
        fun normalizeShelfMountPath(path: String, serverMount: String): String {
            // Example with mount "/alist": "/" gives "/alist", "/alist/alist/books" collapses to
            // "/alist/books", "alist/books" is kept, and "books" becomes "/alist/books".
            val mount = normalizePath(serverMount)
            var shelf = normalizePath(path)
            if (shelf == "/") return mount
            if (mount == "/") return shelf
            if (shelf == mount) return shelf
            val doubledMount = mount + mount
            if (shelf == doubledMount || shelf.startsWith("$doubledMount/")) {
                shelf = normalizePath(mount + shelf.drop(doubledMount.length))
            }
            if (shelf.startsWith("$mount/")) {
                return shelf
            }
            return resolvePath(mount, shelf)
        }

        /** Shelf path for a saved source, including mount-only imports. */
        fun effectiveMountPath(source: RemoteSourceRecord): String {
            // Follows the same rules as the constructor, so the stored shelf path matches the path
            // that requests use.
            val (_, serverMount) = splitOriginMount(normalizeBaseURL(source.baseURL.orEmpty(), ""))
            val decoded = decodeURLPath(source.path ?: "/")
            return normalizeShelfMountPath(decoded.takeIf { it != "/" } ?: serverMount, serverMount)
        }

        /** Derive shelf path from a discovered request URL. */
        fun shelfPathFromListURL(url: URL, source: RemoteSourceRecord): String {
            val (_, serverMount) = splitOriginMount(normalizeBaseURL(source.baseURL.orEmpty(), ""))
            // The URL path is decoded first, so a percent-encoded listing URL maps to the same
            // shelf path as its plain form.
            return normalizeShelfMountPath(decodeURLPath(url.path), serverMount)
        }

        /** Normalize baseURL + path of [source]. */
        fun finalizeShelfRecord(source: RemoteSourceRecord, shelfPath: String): RemoteSourceRecord {
            // The base URL is reduced to the origin and the mount moves into path, so reading the
            // record again gives the same origin and mount.
            val (origin, serverMount) = splitOriginMount(normalizeBaseURL(source.baseURL.orEmpty(), ""))
            return source.copy(
                baseURL = origin,
                path = normalizeShelfMountPath(shelfPath, serverMount),
            )
        }

        /** Resolve [relative] against WebDAV [mount] without duplicating the mount segment. */
        fun resolvePath(mount: String?, relative: String): String {
            val m = normalizePath(mount ?: "/")
            val r = normalizePath(relative)
            if (m == "/") return r
            if (r == "/") return m
            val mountSegment = m.drop(1)
            val relSegment = r.drop(1)
            if (relSegment.isEmpty()) return m
            if (relSegment == mountSegment || relSegment.startsWith("$mountSegment/")) {
                return r
            }
            return normalizePath("/$mountSegment/$relSegment")
        }

        fun pathFromHref(href: String, mountPath: String): String? {
            val trimmed = href.trim()
            if (trimmed.isEmpty()) return null
            val pathPart = when {
                trimmed.startsWith("http", ignoreCase = true) -> {
                    try {
                        URL(trimmed).path
                    } catch (_: Exception) {
                        return null
                    }
                }
                else -> trimmed
            }
            // Uri.decode leaves a literal '+' alone, so "a+b.epub" keeps its plus sign.
            val decoded = Uri.decode(pathPart)
            var normalized = normalizePath(decoded)
            val mount = normalizePath(mountPath)
            if (mount != "/") {
                if (normalized == mount) normalized = "/"
                else if (normalized.startsWith("$mount/")) {
                    normalized = normalizePath(normalized.drop(mount.length))
                }
            }
            return normalized
        }

        /** Directory URL for listing the child named by [rawHref] under [parent]. */
        fun childListURL(parent: URL, rawHref: String): URL? {
            val resolved = resourceURL(parent, rawHref) ?: return null
            return directoryURL(resolved)
        }

        /**
         * An absolute href is used as is, a rooted href takes the parent's scheme and authority,
         * and any other href resolves inside the parent folder; null when the href is empty or no
         * URL can be built.
         */
        fun resourceURL(parent: URL, rawHref: String): URL? {
            val hrefValue = rawHref.trim()
            if (hrefValue.isEmpty()) return null
            if (hrefValue.startsWith("http", ignoreCase = true)) {
                return try {
                    URL(hrefValue)
                } catch (_: Exception) {
                    null
                }
            }
            val parentDir = directoryURL(parent) ?: parent
            return try {
                if (hrefValue.startsWith("/")) {
                    val uri = Uri.parse(parentDir.toString())
                    val authority = uri.authority ?: return null
                    URL("${uri.scheme}://$authority$hrefValue")
                } else {
                    URL(parentDir, hrefValue)
                }
            } catch (_: Exception) {
                null
            }
        }

        fun directoryURL(url: URL): URL? {
            val uri = Uri.parse(url.toString())
            val path = uri.path?.takeIf { it.isNotEmpty() } ?: "/"
            val folderPath = if (path.endsWith("/")) path else "$path/"
            return try {
                URL(uri.buildUpon().path(folderPath).build().toString())
            } catch (_: Exception) {
                url
            }
        }

        /**
         * Ensures a leading slash and removes trailing slashes, e.g. " books// " becomes "/books";
         * blank input becomes "/".
         */
        fun normalizePath(path: String): String {
            var trimmed = path.trim()
            if (trimmed.isEmpty()) return "/"
            if (!trimmed.startsWith("/")) trimmed = "/$trimmed"
            while (trimmed.length > 1 && trimmed.endsWith("/")) {
                trimmed = trimmed.dropLast(1)
            }
            return trimmed
        }

        /**
         * Runs up to three decoding passes while a '%' remains, so a double-encoded "%2520"
         * becomes "%20" and then a space; a pass that throws on a malformed escape keeps the
         * current text.
         */
        fun decodeURLPath(path: String): String {
            var working = path.trim()
            if (working.isEmpty()) return "/"
            repeat(3) {
                if (!working.contains('%')) return@repeat
                try {
                    val next = java.net.URLDecoder.decode(working, "UTF-8")
                    if (next != working) working = next
                } catch (_: Exception) {
                    return@repeat
                }
            }
            return normalizePath(working)
        }

        /** Percent-decodes a single segment; returns it unchanged when decoding fails. */
        private fun decodeURLPathSegment(segment: String): String {
            if (!segment.contains('%')) return segment
            return try {
                val decoded = java.net.URLDecoder.decode(segment, "UTF-8")
                if (decoded != segment) decoded else segment
            } catch (_: Exception) {
                segment
            }
        }

        /**
         * Decodes first so an already escaped segment is not escaped twice, then escapes every
         * UTF-8 byte except ASCII letters, digits and "-._~", e.g. "a b+c" becomes "a%20b%2Bc"; an
         * empty segment is returned empty.
         */
        fun encodeURLPathSegment(segment: String): String {
            val decoded = decodeURLPathSegment(segment)
            val out = StringBuilder()
            for (byte in decoded.toByteArray(Charsets.UTF_8)) {
                val code = byte.toInt() and 0xff
                if (code < 0x80) {
                    val ch = code.toChar()
                    if (ch.isLetterOrDigit() || ch in "-._~") {
                        out.append(ch)
                        continue
                    }
                }
                out.append(String.format("%%%02X", code))
            }
            return if (out.isNotEmpty()) out.toString() else decoded
        }

        /** Path for URL building (mixed logical / percent-encoded segments). */
        fun buildEncodedURLPath(path: String): String {
            val normalized = decodeURLPath(path)
            if (normalized == "/") return "/"
            val segments = normalized.drop(1).split('/').filter { it.isNotEmpty() }
            if (segments.isEmpty()) return "/"
            return "/" + segments.joinToString("/") { encodeURLPathSegment(it) }
        }

        /** Encodes [text] byte by byte, keeping ASCII unreserved characters (letters, digits, "-._~") as they are. */
        fun encodeURLHostSegment(text: String): String {
            // Decoding first keeps existing escapes such as "%20" from being escaped again as
            // "%2520".
            val decoded = decodeURLPathSegment(text)
            val out = StringBuilder()
            for (byte in decoded.toByteArray(Charsets.UTF_8)) {
                val code = byte.toInt() and 0xff
                if (code < 0x80) {
                    val ch = code.toChar()
                    if (ch.isLetterOrDigit() || ch in "-._~") {
                        out.append(ch)
                        continue
                    }
                }
                out.append(String.format("%%%02X", code))
            }
            return if (out.isNotEmpty()) out.toString() else decoded
        }

        /**
         * Streams through the multistatus reply with flags for the current response, href and
         * getcontentlength; each closing response tag with a non-empty href adds one entry, which
         * is then sorted by name.
         */
        private fun parsePropfind(data: ByteArray, basePath: String, responseURL: URL): List<WebDAVEntry> {
            val parser = Xml.newPullParser()
            parser.setInput(ByteArrayInputStream(data), "UTF-8")
            val entries = mutableListOf<WebDAVEntry>()
            var inResponse = false
            var inHref = false
            var inLength = false
            var currentHref: String? = null
            var currentDir = false
            var lengthBuilder = ""
            var pendingSize: Long? = null

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        // Tag names go through localName, so "D:href", "d:href" and plain "href"
                        // all match whatever prefix the server chose.
                        when (localName(parser.name)) {
                            "response" -> {
                                // Href, folder flag and size are reset at each response so values
                                // from the previous entry never leak into the next.
                                inResponse = true
                                currentHref = null
                                currentDir = false
                                pendingSize = null
                            }
                            "href" -> if (inResponse) inHref = true
                            "collection" -> if (inResponse) currentDir = true
                            "getcontentlength" -> {
                                if (inResponse) {
                                    inLength = true
                                    lengthBuilder = ""
                                }
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        if (inResponse && inHref) {
                            // Text can arrive in several TEXT events, e.g. around entities, so the
                            // pieces are joined instead of overwritten.
                            currentHref = (currentHref ?: "") + parser.text
                        }
                        if (inResponse && inLength) {
                            lengthBuilder += parser.text
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (localName(parser.name)) {
                            "href" -> inHref = false
                            "getcontentlength" -> {
                                if (inLength) {
                                    // A size that is not a number, or does not fit a Long, becomes
                                    // null instead of failing the whole listing.
                                    pendingSize = lengthBuilder.trim().toLongOrNull()
                                    inLength = false
                                }
                            }
                            "response" -> {
                                if (inResponse) {
                                    val href = currentHref?.trim().orEmpty()
                                    if (href.isNotEmpty()) {
                                        // Folders get a null size even when the server sends a
                                        // getcontentlength for them.
                                        appendEntry(
                                            entries,
                                            href,
                                            currentDir,
                                            basePath,
                                            responseURL,
                                            if (currentDir) null else pendingSize,
                                        )
                                    }
                                    inResponse = false
                                }
                            }
                        }
                    }
                }
                event = parser.next()
            }
            // Entries come out in the order ArchivePathUtils.comparePath gives for their names,
            // not in the server's order.
            return entries.sortedWith { left, right ->
                ArchivePathUtils.comparePath(left.name, right.name)
            }
        }

        /**
         * Stores both the decoded href for display and the raw href, which resourceURL and
         * childListURL need to build request URLs; entries whose name resolves to null, "." or
         * ".." are skipped.
         */
        private fun appendEntry(
            out: MutableList<WebDAVEntry>,
            href: String,
            isDirectory: Boolean,
            basePath: String,
            responseURL: URL,
            fileSize: Long?,
        ) {
            val trimmed = href.trim()
            // Uri.decode keeps a literal '+' in a file name; form decoding would turn it into a space.
            val decoded = try {
                Uri.decode(trimmed)
            } catch (_: Exception) {
                trimmed
            }
            val name = entryName(decoded, isDirectory, basePath, responseURL.path) ?: return
            if (name == "." || name == "..") return
            out.add(
                WebDAVEntry(
                    name = name,
                    href = decoded,
                    rawHref = trimmed,
                    isDirectory = isDirectory,
                    fileSize = fileSize,
                ),
            )
        }

        /**
         * A single Uri.decode pass, unlike decodeURLPath, so a '+' stays a plus sign and only one
         * layer of escapes is removed.
         */
        private fun decodeUrlPath(path: String): String {
            val decoded = try {
                Uri.decode(path)
            } catch (_: Exception) {
                path
            }
            return normalizePath(decoded)
        }

        /**
         * Example: response path "/dav/books/" and href "/dav/books/a b.epub" give parent
         * "/dav/books" and name "a b.epub"; the href "/dav/books/" equals the parent and gives
         * null, which drops the folder's own entry. The logical base path is used as the parent
         * only when the response path is the root.
         */
        private fun entryName(href: String, isDirectory: Boolean, basePath: String, responsePath: String): String? {
            val pathPart = when {
                href.startsWith("http", ignoreCase = true) -> {
                    try {
                        URL(href).path
                    } catch (_: Exception) {
                        return null
                    }
                }
                else -> href
            }
            var normalizedHref = decodeUrlPath(pathPart)
            val parentPath = if (responsePath != "/") {
                decodeUrlPath(responsePath)
            } else {
                decodeUrlPath(basePath)
            }
            val basePathNorm = decodeUrlPath(basePath)
            if (normalizedHref == parentPath || normalizedHref == "$parentPath/") return null
            // The response folder is stripped first; the logical base path is the fallback for
            // servers whose hrefs use a different prefix from the request URL.
            if (parentPath != "/" && normalizedHref.startsWith("$parentPath/")) {
                normalizedHref = normalizedHref.drop(parentPath.length)
            } else if (basePathNorm != "/" && normalizedHref.startsWith("$basePathNorm/")) {
                normalizedHref = normalizedHref.drop(basePathNorm.length)
            }
            var relative = normalizedHref.trim('/')
            if (relative.isEmpty()) return null
            // An href nested deeper, such as "x/y", yields only its first segment "x".
            if (relative.contains('/')) relative = relative.substringBefore('/')
            return if (isDirectory && relative.endsWith("/")) relative.dropLast(1) else relative
        }

        /**
         * Cuts everything up to the first colon, e.g. "D:getcontentlength" becomes
         * "getcontentlength"; names without a prefix pass through unchanged.
         */
        private fun localName(name: String): String {
            val colon = name.indexOf(':')
            return if (colon >= 0) name.substring(colon + 1) else name
        }
    }
}
