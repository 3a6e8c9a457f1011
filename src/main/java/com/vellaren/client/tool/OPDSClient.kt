/*
 * Fetches OPDS catalogs over HTTP and turns Atom XML or OPDS 2.0 JSON feeds into sorted
 * WebDAVEntry lists of navigable links and supported files, and downloads, range-reads or sizes
 * the linked files. Public suspend methods move to Dispatchers.IO and wrap blocking helpers in
 * runCatching, so HTTP and parse failures come back as failed Results. Requests carry Basic auth
 * from the source username and the resolved password. Downloads, byte fetches, range reads and
 * size probes first pass through applyPreservedQuery, so an apikey or api_key from the configured
 * source URL is carried onto file URLs. Companion functions normalize catalog URLs, resolve
 * relative hrefs and choose file names without needing an instance.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * OPDS 远端客户端
 *
 * OPDS 1.x: Atom XML / OPDS 2.0: JSON
 */
class OPDSClient(
    private val source: RemoteSourceRecord,
    private val passwordOverride: String? = null
) {
    /**
     * One client per instance, shared by every call here; a connect takes at most 30 s and a read
     * may stall up to 120 s before the call fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // 传入的覆盖密码为空串时视为无密码，不回退到 source.password
    private val password: String? =
        if (passwordOverride != null) passwordOverride.ifEmpty { null } else source.password

    /**
     * Succeeds only when the shelf feed is fetched and parsed without throwing; the parsed entries
     * are discarded.
     */
    suspend fun testConnection(): Result<Unit> =
        list("/").map { }

    /**
     * The path goes through listURL, and a null URL fails with the invalid-URL message before any
     * request is sent.
     */
    suspend fun list(path: String): Result<List<WebDAVEntry>> = withContext(Dispatchers.IO) {
        runCatching {
            val url = listURL(path) ?: throw OPDSException(message = msg(R.string.remote_invalid_url))
            listAtSync(url, path)
        }
    }

    /**
     * Takes an already resolved feed URL, such as a navigation entry's link, and sends it without
     * adding the preserved query.
     */
    suspend fun listAt(url: URL, logicalPath: String = "/"): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            runCatching { listAtSync(url, logicalPath) }
        }

    /**
     * Starts from zero bytes with no known total and turns byte counts into a fraction, e.g. 512
     * of 2048 reports 0.25; progress is reported only when the total is known and positive.
     */
    suspend fun downloadAt(url: URL, dest: File, onProgress: ((Double) -> Unit)? = null): Result<File> =
        downloadAt(url, dest, 0L, null) { downloaded, total ->
            if (total != null && total > 0 && onProgress != null) {
                onProgress(downloaded.toDouble() / total)
            }
        }

    /** 可续传下载；[byteProgress] 回报已下载字节数与总字节数。 */
    suspend fun downloadAt(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        // Existing bytes and the known total pass straight through, so a caller resuming a partial
        // file supplies both.
        runCatching {
            downloadAtSync(applyPreservedQuery(url), dest, existingBytes, knownTotal, byteProgress)
        }
    }

    suspend fun fetchBytes(url: URL): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching { fetchBytesSync(applyPreservedQuery(url)) }
    }

    /**
     * The Range end is inclusive: offset 100 and length 50 send bytes=100-149. A length of zero or
     * less returns an empty array without a request.
     */
    suspend fun fetchRange(url: URL, offset: Int, length: Int): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            if (length <= 0) return@runCatching ByteArray(0)
            val request = buildRequest(applyPreservedQuery(url), "GET").newBuilder()
                .header("Range", "bytes=$offset-${offset + length - 1}")
                .build()
            // If the server answers 200 with a 1000-byte body for offset 900 and length 200, the
            // clamped slice is 900 until 1000, giving 100 bytes; an offset past the end gives an
            // empty array.
            http.newCall(request).execute().use { resp ->
                if (resp.code !in 200..299 && resp.code != 206) throw httpError(resp.code)
                val data = resp.body?.bytes() ?: throw OPDSException(message = msg(R.string.remote_download_failed))
                // A 200 carries the whole file (the server ignored Range), so the slice is cut here.
                if (resp.code == 200) data.copyOfRange(minOf(offset, data.size), minOf(offset + length, data.size)) else data
            }
        }
    }

    /**
     * 探测远端文件大小。
     * 先尝试 Komga API sizeBytes 接口，回退到 HTTP HEAD 探测。
     * 返回 null 表示无法确定大小。
     */
    suspend fun contentLength(url: URL): Result<Int?> = withContext(Dispatchers.IO) {
        // The probed Long is narrowed to Int; null stays null when no probe yields a positive
        // size.
        runCatching { probeContentLength(applyPreservedQuery(url))?.toInt() }
    }

    /**
     * The feed URL is also the base against which relative hrefs in the feed are resolved.
     */
    private fun listAtSync(url: URL, logicalPath: String): List<WebDAVEntry> {
        val data = fetchDataSync(url)
        return parseFeed(data, baseURL = url)
    }

    private fun fetchDataSync(url: URL): ByteArray = fetchBytesSync(url)

    /**
     * A non-2xx status becomes an OPDSException carrying the code and its hints; a missing body
     * uses the parse-failed message.
     */
    private fun fetchBytesSync(url: URL): ByteArray {
        val request = buildRequest(url, "GET")
        http.newCall(request).execute().use { resp ->
            if (resp.code !in 200..299) throw httpError(resp.code)
            return resp.body?.bytes() ?: throw OPDSException(message = msg(R.string.remote_parse_failed))
        }
    }

    /**
     * A positive knownTotal skips probing; otherwise the total comes from probeContentLength,
     * which may cost a Komga API call and a HEAD request before the GET.
     */
    private fun downloadAtSync(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): File {
        // 下载前先探测总大小
        val total = knownTotal?.takeIf { it > 0 } ?: probeContentLength(url)
        val request = buildRequest(url, "GET")
        return try {
            RemoteResumableDownload.download(http, request, dest, existingBytes, total, byteProgress)
        } catch (e: Exception) {
            // The downloader's failure text is read as an HTTP code, so "HTTP 416" becomes
            // httpError(416); any other failure becomes the generic download-failed message.
            val code = e.message?.removePrefix("HTTP ")?.toIntOrNull()
            if (code != null && code > 0) throw httpError(code)
            throw OPDSException(message = msg(R.string.remote_download_failed))
        }
    }

    /**
     * 探测远端文件总字节数。
     * 优先用 Komga API sizeBytes，次选 HTTP Content-Range/Content-Length。
     */
    private fun probeContentLength(url: URL): Long? {
        // Komga API 快速路径：/opds/v2/books/{id} → /api/v1/books/{id}
        komgaBookAPIURL(url)?.let { apiURL ->
            fetchKomgaSizeBytes(apiURL)?.let { return it }
        }
        // The HEAD fallback turns any exception into null, so a failed probe never fails the
        // caller.
        return runCatching {
            http.newCall(buildRequest(url, "HEAD")).execute()
                .use { resp -> lengthFromResponse(resp) }
        }.getOrNull()
    }

    private fun komgaBookAPIURL(fileURL: URL): URL? {
        val path = fileURL.path ?: return null
        val prefix = "/opds/v2/books/"
        val start = path.indexOf(prefix)
        if (start < 0) return null
        val tail = path.substring((start + prefix.length))
        val bookId = tail.substringBefore('/').trim()
        if (bookId.isEmpty()) return null
        return URL(fileURL.protocol, fileURL.host, fileURL.port, "/api/v1/books/$bookId")
    }

    /**
     * Sends its own JSON Accept header but the same auth; sizeBytes wins over fileSize, missing or
     * non-positive values are skipped, and any error yields null so the HEAD probe runs.
     */
    private fun fetchKomgaSizeBytes(apiURL: URL): Long? = runCatching {
        val request = Request.Builder()
            .url(apiURL.toString())
            .get()
            .header("User-Agent", "vellaren")
            .header("Accept", "application/json")
            .apply { applyAuth(this) }
            .build()
        http.newCall(request).execute().use { resp ->
            if (resp.code !in 200..299) return@use null
            val body = resp.body?.string() ?: return@use null
            val root = JSONObject(body)
            root.optLong("sizeBytes", -1L).takeIf { it > 0 }
                ?: root.optLong("fileSize", -1L).takeIf { it > 0 }
        }
    }.getOrNull()

    /**
     * Checks in order the total after the slash in Content-Range (e.g. "bytes 0-0/5000" gives
     * 5000), then Content-Length, then the body's own length; an unknown total such as "*" fails
     * to parse and falls through.
     */
    private fun lengthFromResponse(resp: Response): Long? {
        resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        resp.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        resp.body?.contentLength()?.takeIf { it > 0 }?.let { return it }
        return null
    }

    /**
     * A null body suits the GET and HEAD requests made here; the Accept list names OPDS JSON
     * first, with Atom and XML types after it.
     */
    internal fun buildRequest(url: URL, method: String): Request {
        val builder = Request.Builder()
            .url(url.toString())
            .method(method, null)
            .header("User-Agent", "vellaren")
            .header("Accept", "application/opds+json, application/atom+xml, application/xml, text/xml, */*")
        applyAuth(builder)
        return builder.build()
    }

    /**
     * With no username no Authorization header is sent, even if a password exists. The username is
     * trimmed, the password is not; user "ann" with no password encodes "ann:". NO_WRAP keeps the
     * token on one header line.
     */
    private fun applyAuth(builder: Request.Builder) {
        val user = source.username?.trim().orEmpty()
        if (user.isEmpty()) return
        val pass = password ?: ""
        val token = Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
        builder.header("Authorization", "Basic $token")
    }

    /**
     * Blank or "/" means the shelf feed; an absolute http(s) string is used as given; anything
     * else resolves against the shelf feed, and when that is null resolveURL rejects the relative
     * text and returns null.
     */
    fun listURL(path: String): URL? {
        val cleaned = path.trim()
        if (cleaned.isEmpty() || cleaned == "/") return shelfFeedURL()
        if (cleaned.lowercase().startsWith("http")) return runCatching { URL(cleaned) }.getOrNull()
        return resolveURL(cleaned, shelfFeedURL())
    }

    /**
     * effectiveMountPath can return a relative path, which URL rejects, leaving no shelf feed.
     */
    private fun shelfFeedURL(): URL? =
        runCatching { URL(effectiveMountPath(source)) }.getOrNull()

    private fun applyPreservedQuery(url: URL): URL {
        val items = preservedQueryItems(source) ?: return url
        if (url.query != null) return url
        val uri = Uri.parse(url.toString())
        val builder = uri.buildUpon()
        for ((name, value) in items) {
            if (uri.getQueryParameter(name) == null) {
                builder.appendQueryParameter(name, value)
            }
        }
        return URL(builder.build().toString())
    }

    /**
     * Instance forwarders to the companion helpers, so both share the same message building.
     */
    internal fun httpError(code: Int) = Companion.httpError(code)

    internal fun msg(res: Int) = Companion.run { msg(res) }

    companion object {
        /**
         * A blank or "/" path falls back to the normalized baseURL, and an absolute path is
         * normalized itself; a relative path is returned as is. With neither path nor baseURL the
         * result is empty.
         */
        fun effectiveMountPath(source: RemoteSourceRecord): String {
            val cleaned = (source.path ?: "/").trim()
            if (cleaned.isEmpty() || cleaned == "/") {
                return normalizeCatalogURL(source.baseURL ?: "")
            }
            if (cleaned.lowercase().startsWith("http")) {
                return normalizeCatalogURL(cleaned)
            }
            return cleaned
        }

        fun normalizeCatalogURL(text: String): String {
            var trimmed = text.trim()
            if (trimmed.isEmpty()) return trimmed
            val lower = trimmed.lowercase()
            if (!lower.startsWith("http")) {
                trimmed = "http://$trimmed"
            }
            val uri = Uri.parse(trimmed)
            var path = uri.path?.takeIf { it.isNotEmpty() } ?: "/"
            while (path.length > 1 && path.endsWith("/")) path = path.dropLast(1)
            val lowerPath = path.lowercase()
            path = when {
                lowerPath == "/opds/v2" -> "$path/catalog"
                // Covers prefixed roots, so "/komga/opds/v2" gains "/catalog", while a path that
                // already contains "/catalog" is left alone.
                lowerPath.endsWith("/opds/v2") && !lowerPath.contains("/catalog") -> "$path/catalog"
                else -> path
            }
            return uri.buildUpon().path(path).fragment("").build().toString()
        }

        /**
         * Storing the feed URL as path makes effectiveMountPath later see an absolute path and
         * normalize it. The base is derived from the feed URL when absent, and kept as before if
         * normalizing yields empty.
         */
        fun finalizeShelfRecord(source: RemoteSourceRecord, feedURL: URL): RemoteSourceRecord {
            val rawBase = source.baseURL ?: feedURL.toString()
            val shelfBase = normalizeCatalogURL(rawBase)
            return source.copy(
                baseURL = shelfBase.ifEmpty { source.baseURL },
                path = feedURL.toString()
            )
        }

        fun resolveURL(href: String, base: URL?): URL? {
            val trimmed = href.trim()
            if (trimmed.isEmpty()) return null
            val lower = trimmed.lowercase()
            if (lower.startsWith("http")) return runCatching { URL(trimmed) }.getOrNull()
            if (base == null) return runCatching { URL(trimmed) }.getOrNull()

            // 相对路径：基于 base URL 所在目录解析
            val baseUri = Uri.parse(base.toString())
            val queryStart = trimmed.indexOf('?')
            val pathOnly = if (queryStart >= 0) trimmed.substring(0, queryStart) else trimmed
            val queryPart = if (queryStart >= 0) trimmed.substring(queryStart + 1) else null
            val resolvedPath = if (pathOnly.startsWith("/")) {
                WebDAVClient.normalizePath(pathOnly)
            } else {
                val baseDir = run {
                    val p = baseUri.path ?: "/"
                    // A path ending in "/" is already a directory; otherwise the last segment is
                    // dropped, and "/catalog" leaves an empty string that the next step turns into
                    // "/".
                    if (p.endsWith("/") || p == "/") p else p.substringBeforeLast('/')
                }.let { if (it.isEmpty()) "/" else it }
                val dirWithSlash = if (baseDir.endsWith("/")) baseDir else "$baseDir/"
                WebDAVClient.normalizePath(dirWithSlash + pathOnly)
            }
            val encodedPath = WebDAVClient.buildEncodedURLPath(resolvedPath)
            val pathAndQuery = buildString {
                append(encodedPath)
                if (!queryPart.isNullOrEmpty()) {
                    append('?')
                    append(queryPart)
                }
            }
            val urlString = "${baseUri.scheme}://${baseUri.authority}$pathAndQuery"
            return runCatching { URL(urlString) }.getOrNull()
        }

        /**
         * Absolute hrefs are returned trimmed; any other href goes through
         * WebDAVClient.normalizePath.
         */
        fun pathFromHref(href: String, mountPath: String): String {
            val trimmed = href.trim()
            if (trimmed.lowercase().startsWith("http")) return trimmed
            return WebDAVClient.normalizePath(trimmed)
        }

        /**
         * baseURL is checked before the mount path, and the first one with a matching key wins.
         * Only apikey and api_key, in any letter case, are kept, under their original spelling; a
         * key without a value maps to an empty string. Null means neither source had one.
         */
        private fun preservedQueryItems(source: RemoteSourceRecord): List<Pair<String, String>>? {
            for (text in listOf(source.baseURL.orEmpty(), effectiveMountPath(source))) {
                if (text.isEmpty()) continue
                val uri = Uri.parse(text)
                val names = uri.queryParameterNames
                val items = names.mapNotNull { name ->
                    when (name.lowercase()) {
                        "apikey", "api_key" -> name to (uri.getQueryParameter(name) ?: "")
                        else -> null
                    }
                }
                if (items.isNotEmpty()) return items
            }
            return null
        }

        /**
         * Valid JSON lacking navigation, publications and groups, or text that is not JSON at all,
         * goes to the XML parser; an XML parse error propagates to the caller's runCatching.
         */
        private fun parseFeed(data: ByteArray, baseURL: URL): List<WebDAVEntry> {
            return try {
                val json = JSONObject(String(data, Charsets.UTF_8))
                if (json.has("navigation") || json.has("publications") || json.has("groups")) {
                    parseJSONFeed(json, baseURL)
                } else {
                    parseXMLFeed(data, baseURL)
                }
            } catch (_: Exception) {
                parseXMLFeed(data, baseURL)
            }
        }

        /**
         * Top-level arrays come first, then each group in order. Duplicates by the entry's href
         * property are dropped, keeping the first, before sorting by name with
         * ArchivePathUtils.comparePath.
         */
        private fun parseJSONFeed(root: JSONObject, baseURL: URL): List<WebDAVEntry> {
            val entries = mutableListOf<WebDAVEntry>()
            appendJSONNavigation(root.optJSONArray("navigation"), baseURL, entries)
            appendJSONPublications(root.optJSONArray("publications"), baseURL, entries)
            val groups = root.optJSONArray("groups") ?: JSONArray()
            for (i in 0 until groups.length()) {
                val group = groups.optJSONObject(i) ?: continue
                appendJSONNavigation(group.optJSONArray("navigation"), baseURL, entries)
                appendJSONPublications(group.optJSONArray("publications"), baseURL, entries)
            }
            val seen = mutableSetOf<String>()
            return entries
                .filter { seen.add(it.href) }
                .sortedWith { a, b -> ArchivePathUtils.comparePath(a.name, b.name) }
        }

        /**
         * Search, self and start links are skipped by exact rel match, as are links without both a
         * title and an href. Each kept link becomes an entry built with the flag true, where
         * publications use false.
         */
        private fun appendJSONNavigation(raw: JSONArray?, baseURL: URL, entries: MutableList<WebDAVEntry>) {
            if (raw == null) return
            for (i in 0 until raw.length()) {
                val link = raw.optJSONObject(i) ?: continue
                val rel = link.optString("rel").lowercase()
                if (rel == "search" || rel == "self" || rel == "start") continue
                val title = link.optString("title").trim()
                val href = link.optString("href").trim()
                if (title.isEmpty() || href.isEmpty()) continue
                val resolved = resolveURL(href, baseURL) ?: continue
                entries.add(WebDAVEntry(title, resolved.toString(), href, true))
            }
        }

        /**
         * A publication needs metadata.title and a links array; the first link whose rel contains
         * "acquisition" supplies the href, its type helps build the file name, and only names
         * ComicFileSupport accepts are kept.
         */
        private fun appendJSONPublications(raw: JSONArray?, baseURL: URL, entries: MutableList<WebDAVEntry>) {
            if (raw == null) return
            for (i in 0 until raw.length()) {
                val pub = raw.optJSONObject(i) ?: continue
                val meta = pub.optJSONObject("metadata") ?: continue
                val title = meta.optString("title").trim()
                if (title.isEmpty()) continue
                val links = pub.optJSONArray("links") ?: continue
                var acquisition: JSONObject? = null
                for (j in 0 until links.length()) {
                    val link = links.optJSONObject(j) ?: continue
                    val rel = link.optString("rel").lowercase()
                    if (rel.contains("acquisition")) {
                        acquisition = link
                        break
                    }
                }
                val href = acquisition?.optString("href").orEmpty()
                if (href.isEmpty()) continue
                val resolved = resolveURL(href, baseURL) ?: continue
                val fileName = fileNameForAcquisition(title, acquisition?.optString("type").orEmpty(), resolved)
                if (ComicFileSupport.isSupported(fileName)) {
                    entries.add(
                        WebDAVEntry(
                            fileName,
                            resolved.toString(),
                            href,
                            false,
                            parseJSONLinkLength(acquisition)
                        )
                    )
                }
            }
        }

        /**
         * A streaming state machine: namespace prefixes are stripped so "atom:entry" matches
         * "entry", titles and links outside an entry are ignored, and each closed entry is handed
         * to parseEntry.
         */
        private fun parseXMLFeed(data: ByteArray, baseURL: URL): List<WebDAVEntry> {
            val parser = Xml.newPullParser()
            // The bytes are read as UTF-8.
            parser.setInput(ByteArrayInputStream(data), "UTF-8")
            var entryTitle = ""
            var inEntry = false
            var inTitle = false
            val links = mutableListOf<OpdsLink>()
            val entries = mutableListOf<WebDAVEntry>()

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val tag = localName(parser.name)
                        when (tag) {
                            "entry" -> {
                                inEntry = true
                                // Reset at each entry start so the previous entry's title and
                                // links never leak into the next.
                                entryTitle = ""
                                links.clear()
                            }
                            "title" -> if (inEntry) inTitle = true
                            "link" -> if (inEntry) {
                                val href = parser.getAttributeValue(null, "href").orEmpty()
                                val link = OpdsLink(
                                    rel = parser.getAttributeValue(null, "rel").orEmpty(),
                                    type = parser.getAttributeValue(null, "type").orEmpty(),
                                    href = href,
                                    length = parseByteLength(parser.getAttributeValue(null, "length"))
                                )
                                if (href.isNotEmpty()) {
                                    links.add(link)
                                }
                            }
                        }
                    }
                    XmlPullParser.TEXT -> if (inEntry && inTitle) {
                        // Appended rather than assigned, so a title delivered across several TEXT
                        // events stays whole.
                        entryTitle += parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        when (localName(parser.name)) {
                            "title" -> inTitle = false
                            "entry" -> if (inEntry) {
                                parseEntry(entryTitle, links, baseURL)?.let { entries.add(it) }
                                inEntry = false
                            }
                        }
                    }
                }
                event = parser.next()
            }
            // Unlike the JSON path, entries here are sorted but not deduplicated.
            return entries.sortedWith { a, b -> ArchivePathUtils.comparePath(a.name, b.name) }
        }

        private data class OpdsLink(
            val rel: String,
            val type: String,
            val href: String,
            val length: Long?
        )

        /**
         * A navigation link wins over an acquisition link, so an entry with both becomes a
         * navigable entry. If the chosen link's href cannot be resolved, the whole entry is
         * dropped rather than trying another link.
         */
        private fun parseEntry(title: String, links: List<OpdsLink>, baseURL: URL): WebDAVEntry? {
            val cleanTitle = title.trim()
            if (cleanTitle.isEmpty()) return null

            links.firstOrNull { isNavigationLink(it) }?.let { nav ->
                val resolved = resolveURL(nav.href, baseURL) ?: return null
                return WebDAVEntry(cleanTitle, resolved.toString(), nav.href, true)
            }

            links.firstOrNull { it.rel.lowercase().contains("acquisition") }?.let { acquisition ->
                val resolved = resolveURL(acquisition.href, baseURL) ?: return null
                val fileName = fileNameForAcquisition(cleanTitle, acquisition.type, resolved)
                if (!ComicFileSupport.isSupported(fileName)) return null
                return WebDAVEntry(
                    fileName,
                    resolved.toString(),
                    acquisition.href,
                    false,
                    acquisition.length
                )
            }
            return null
        }

        /**
         * Matches rel "subsection", a collection rel with a navigation type, or a type like
         * "application/atom+xml;profile=opds-catalog;kind=navigation"; an acquisition-kind catalog
         * link matches only when its rel contains subsection.
         */
        private fun isNavigationLink(link: OpdsLink): Boolean {
            val rel = link.rel.lowercase()
            val type = link.type.lowercase()
            if (rel.contains("subsection")) return true
            if (rel.contains("collection") && type.contains("navigation")) return true
            if (type.contains("opds-catalog") && type.contains("navigation")) return true
            return false
        }

        /**
         * Only positive integers count: "0", "-5" and "abc" all give null.
         */
        private fun parseByteLength(text: String?): Long? {
            val trimmed = text?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            return trimmed.toLongOrNull()?.takeIf { it > 0 }
        }

        /**
         * Checks the link's own length, first as text and then as a number, then the properties
         * keys numberOfBytes, length and filesize in that order, returning the first positive
         * value.
         */
        private fun parseJSONLinkLength(link: JSONObject?): Long? {
            if (link == null) return null
            parseByteLength(link.optString("length"))?.let { return it }
            if (link.has("length")) {
                link.optLong("length", -1L).takeIf { it > 0 }?.let { return it }
            }
            val properties = link.optJSONObject("properties") ?: return null
            for (key in listOf("numberOfBytes", "length", "filesize")) {
                parseByteLength(properties.optString(key))?.let { return it }
                if (properties.has(key)) {
                    properties.optLong(key, -1L).takeIf { it > 0 }?.let { return it }
                }
            }
            return null
        }

        /**
         * Title "Vol 1" with type "application/epub+zip" becomes "Vol 1.epub"; with no usable type
         * and URL path /books/5/file.cbz it becomes "Vol 1.cbz". With no extension found, the
         * title is kept, or the last URL segment when the title is empty.
         */
        private fun fileNameForAcquisition(title: String, mime: String, url: URL): String {
            var name = title.trim()
            // A title that already ends in a supported extension is taken as a complete file name.
            if (ComicFileSupport.isSupported(name)) return name
            var ext = extensionFromMIME(mime) ?: url.path.substringAfterLast('/').substringAfterLast('.', "")
            if (ext.isNotEmpty()) {
                if (name.isEmpty()) name = url.path.substringAfterLast('/')
                if (!ComicFileSupport.isSupported(name)) name = "$name.$ext"
            }
            if (name.isEmpty()) name = url.path.substringAfterLast('/')
            return name
        }

        /**
         * Order matters: epub is tested before zip so "application/epub+zip" maps to epub, and the
         * comic-book types are tested before generic zip and rar.
         */
        private fun extensionFromMIME(mime: String): String? {
            val lower = mime.lowercase()
            return when {
                lower.contains("epub") -> "epub"
                lower.contains("pdf") -> "pdf"
                lower.contains("mobipocket") || lower.contains("mobi8") || lower.contains("x-mobipocket") -> "mobi"
                lower.contains("comicbook+zip") || lower.contains("x-cbz") || lower.contains("vnd.comicbook+zip") -> "cbz"
                lower.contains("x-cbr") || lower.contains("comicbook-rar") || lower.contains("vnd.comicbook-rar") -> "cbr"
                lower == "application/zip" || lower.contains("zip") -> "zip"
                lower.contains("rar") -> "rar"
                lower.contains("epub+zip") -> "epub"
                else -> null
            }
        }

        /**
         * "atom:link" gives "link"; names without a colon pass through.
         */
        private fun localName(name: String): String {
            val idx = name.indexOf(':')
            return if (idx >= 0) name.substring(idx + 1) else name
        }

        /**
         * Builds the message from the application's resources; 401 and 404 add a hint line, and
         * the code is kept on the exception.
         */
        private fun httpError(code: Int): OPDSException {
            var message = GlobalSetting.app.getString(R.string.remote_http_error_format, code)
            if (code == 401) {
                message += "\n" + GlobalSetting.app.getString(R.string.remote_http_401_hint)
            }
            if (code == 404) {
                message += "\n" + GlobalSetting.app.getString(R.string.remote_opds_404_hint)
            }
            return OPDSException(code, message)
        }

        private fun msg(res: Int): String = GlobalSetting.app.getString(res)
    }
}
