package com.vellaren.client.tool

import android.net.Uri
import com.vellaren.client.R
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 百度网盘开放平台 (OAuth 2.0 + xpan) 客户端。
 *
 * The record keeps the mount folder in path and the refresh token in password. Hrefs, list URLs
 * and remote paths are absolute drive paths; Baidu's fs_id for a path comes from listing its
 * folder.
 */
class BaiduDriveClient(private val source: RemoteSourceRecord) {

    /**
     * The listing is discarded. Success means a token was obtained and the mount folder could be
     * listed.
     */
    suspend fun testConnection(): Result<Unit> =
        list("/").map { }

    /**
     * Empty or "/" means the saved mount folder. Anything else is an absolute drive path.
     */
    fun listURL(forPath: String): URL? {
        val path = forPath.trim()
        if (path.isEmpty() || path == "/") return makeListURL(effectiveMountPath(source))
        return makeListURL(path)
    }

    suspend fun list(path: String): Result<List<WebDAVEntry>> {
        val url = listURL(path) ?: return Result.failure(invalidURL())
        return listAt(url, path)
    }

    suspend fun listAt(url: URL, logicalPath: String = "/"): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val dir = pathFromURL(url) ?: throw invalidURL()
                listDir(dir)
            }
        }

    suspend fun contentLength(url: URL): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                val path = pathFromURL(url) ?: throw invalidURL()
                fileMeta(path).size.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }
        }

    suspend fun fetchBytes(url: URL): Result<ByteArray> =
        fetchRange(url, offset = 0, length = null)

    suspend fun fetchRange(url: URL, offset: Int, length: Int?): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching {
                httpFetch(downloadURL(url), offset, length)
            }
        }

    suspend fun downloadAt(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                httpDownload(downloadURL(url), dest, existingBytes, knownTotal, byteProgress)
            }
        }

    suspend fun download(
        remotePath: String,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): Result<File> {
        val url = listURL(remotePath) ?: return Result.failure(invalidURL())
        return downloadAt(url, dest, existingBytes, knownTotal, byteProgress)
    }

    /**
     * Pages through xpan file/list until a page comes back short. Every entry's fs_id is kept for
     * later size and download-link lookups by path.
     */
    private suspend fun listDir(dir: String): List<WebDAVEntry> {
        val entries = ArrayList<WebDAVEntry>()
        var start = 0
        while (true) {
            val json = api("/rest/2.0/xpan/file") {
                addQueryParameter("method", "list")
                addQueryParameter("dir", dir)
                addQueryParameter("order", "name")
                addQueryParameter("start", start.toString())
                addQueryParameter("limit", PAGE_SIZE.toString())
            }
            val items = json.optJSONArray("list") ?: JSONArray()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                entryFrom(item)?.let { entries.add(it) }
            }
            if (items.length() < PAGE_SIZE) return entries
            start += items.length()
        }
    }

    private fun entryFrom(item: JSONObject): WebDAVEntry? {
        val name = item.optString("server_filename")
        val path = item.optString("path")
        if (name.isEmpty() || path.isEmpty()) return null
        val isDir = item.optInt("isdir") == 1
        val size = item.optLong("size")
        metas[metaKey(normalizeDir(path))] = FileMeta(item.optLong("fs_id"), size, isDir)
        return WebDAVEntry(
            name = name,
            href = path,
            rawHref = path,
            isDirectory = isDir,
            fileSize = if (isDir) null else size
        )
    }

    /**
     * Baidu addresses files by fs_id. A path not seen in a listing yet is found by listing its
     * parent folder.
     */
    private suspend fun fileMeta(path: String): FileMeta {
        val normalized = normalizeDir(path)
        metas[metaKey(normalized)]?.let { return it }
        listDir(normalized.substringBeforeLast('/').ifEmpty { "/" })
        return metas[metaKey(normalized)] ?: throw downloadFailed()
    }

    private fun metaKey(path: String): String = "${source.sourceId}\n$path"

    /**
     * filemetas with dlink=1 gives the file's download link, which takes the access token as a
     * query parameter.
     */
    private suspend fun downloadURL(url: URL): HttpUrl {
        val path = pathFromURL(url) ?: throw invalidURL()
        val meta = fileMeta(path)
        if (meta.isDir) throw downloadFailed()
        val json = api("/rest/2.0/xpan/multimedia") {
            addQueryParameter("method", "filemetas")
            addQueryParameter("fsids", "[${meta.fsId}]")
            addQueryParameter("dlink", "1")
        }
        val dlink = json.optJSONArray("list")?.optJSONObject(0)?.optString("dlink").orEmpty()
        if (dlink.isEmpty()) throw downloadFailed()
        return dlink.toHttpUrl().newBuilder()
            .addQueryParameter("access_token", withAccessToken())
            .build()
    }

    private suspend fun api(path: String, params: HttpUrl.Builder.() -> Unit): JSONObject {
        val url = "${BaiduDriveConfig.apiBaseURL}$path".toHttpUrl().newBuilder()
            .apply(params)
            .addQueryParameter("access_token", withAccessToken())
            .build()
        return try {
            checkAPI(getJSON(url))
        } catch (error: BaiduDriveException) {
            // A refused access token is dropped, so the next request refreshes first.
            if (error.kind == BaiduDriveException.Kind.TOKEN_FAILED) {
                tokens.computeIfPresent(source.sourceId) { _, state -> state.copy(expireAt = 0) }
            }
            throw error
        }
    }

    private suspend fun withAccessToken(): String {
        val sourceId = source.sourceId
        validToken(tokens[sourceId])?.let { return it }
        // Refreshes for one source are serialized across client instances: a Baidu refresh token
        // works once, so two refreshes with the same one would fail the second.
        val mutex = refreshMutexes.getOrPut(sourceId) { Mutex() }
        return mutex.withLock {
            validToken(tokens[sourceId]) ?: run {
                val refresh = tokens[sourceId]?.refresh
                    ?: source.password?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw tokenFailed()
                val state = refreshTokens(refresh)
                tokens[sourceId] = state
                // The new refresh token replaces the used one in the saved record.
                RemoteSourceManager.source(sourceId)?.let {
                    RemoteSourceManager.update(it.copy(password = state.refresh))
                }
                state.access
            }
        }
    }

    private fun httpFetch(url: HttpUrl, offset: Int, length: Int?): ByteArray {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", USER_AGENT)
            .apply {
                // A Range header is sent only when part of the file is wanted.
                if (offset > 0 || length != null) {
                    val range = if (length != null) "bytes=$offset-${offset + length - 1}" else "bytes=$offset-"
                    header("Range", range)
                }
            }
            .build()
        httpClient.newCall(request).execute().use { response ->
            val code = response.code
            if (code !in 200..299) {
                throw BaiduDriveException(
                    BaiduDriveException.Kind.HTTP,
                    msg(R.string.remote_http_error_format, code)
                )
            }
            return response.body?.bytes() ?: throw downloadFailed()
        }
    }

    private fun httpDownload(
        url: HttpUrl,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): File {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", USER_AGENT)
            .build()
        val client = httpClient.newBuilder()
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        return try {
            RemoteResumableDownload.download(
                client = client,
                request = request,
                dest = dest,
                existingBytes = existingBytes,
                knownTotal = knownTotal,
                progress = byteProgress
            )
        } catch (error: Exception) {
            // "HTTP 403" becomes an HTTP error carrying 403; any other failure a download error.
            val code = error.message?.removePrefix("HTTP ")?.toIntOrNull()
            if (code != null) {
                throw BaiduDriveException(
                    BaiduDriveException.Kind.HTTP,
                    msg(R.string.remote_http_error_format, code)
                )
            }
            throw downloadFailed()
        }
    }

    private data class FileMeta(val fsId: Long, val size: Long, val isDir: Boolean)

    /** expireAt is in epoch seconds. */
    private data class TokenState(val access: String, val refresh: String, val expireAt: Long)

    companion object {
        private const val USER_AGENT = "pan.baidu.com"
        private const val PAGE_SIZE = 1000
        private const val DEFAULT_EXPIRES_IN = 2592000

        /** Newest token pair per sourceId; makeRecord seeds it with the sign-in's pair. */
        private val tokens = ConcurrentHashMap<String, TokenState>()
        private val refreshMutexes = ConcurrentHashMap<String, Mutex>()
        private val metas = ConcurrentHashMap<String, FileMeta>()

        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        private val virtualHandler = object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection =
                throw UnsupportedOperationException()
        }

        val isConfigured: Boolean
            get() = BaiduDriveConfig.clientId.isNotBlank() && BaiduDriveConfig.clientSecret.isNotBlank()

        fun client(source: RemoteSourceRecord): BaiduDriveClient =
            BaiduDriveClient(RemoteSourceManager.source(source.sourceId) ?: source)

        /**
         * An expired or refused token asks the user to sign in again. The text is the same on the
         * shelf and while browsing.
         */
        fun userMessage(error: Throwable, shelf: Boolean): String =
            if (error is BaiduDriveException && error.kind == BaiduDriveException.Kind.TOKEN_FAILED) {
                msg(R.string.remote_baidu_token_failed)
            } else {
                error.message ?: msg(R.string.remote_invalid_url)
            }

        fun makeRecord(pack: BaiduAuthPack, sourceId: String = UUID.randomUUID().toString()): RemoteSourceRecord {
            tokens[sourceId] = TokenState(pack.accessToken, pack.refreshToken, now() + pack.expiresIn)
            return RemoteSourceRecord(
                sourceId = sourceId,
                name = pack.userName.trim().ifEmpty { msg(R.string.remote_baidu) },
                type = RemoteSourceType.BAIDU.value,
                path = "/",
                password = pack.refreshToken
            )
        }

        fun effectiveMountPath(source: RemoteSourceRecord): String =
            normalizeDir(source.path ?: "/")

        fun shelfPathFromListURL(url: URL): String? =
            if (url.host == "dir") pathFromURL(url) else null

        /**
         * The newest refresh token is copied in: browsing may have used up the one the pending
         * record was made with.
         */
        fun finalizeShelfRecord(source: RemoteSourceRecord, shelfPath: String): RemoteSourceRecord =
            source.copy(
                path = normalizeDir(shelfPath),
                password = tokens[source.sourceId]?.refresh ?: source.password
            )

        /**
         * "" gives "/", "a/b/" gives "/a/b".
         */
        fun normalizeDir(path: String): String {
            val trimmed = path.trim().trimEnd('/')
            if (trimmed.isEmpty()) return "/"
            return if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        }

        fun makeListURL(rawHref: String): URL? = virtualURL("dir", rawHref)

        fun makeFileURL(rawHref: String): URL? = virtualURL("file", rawHref)

        /**
         * The path is percent-encoded so that "#", "?" and "%" in names survive the URL.
         */
        private fun virtualURL(kind: String, rawHref: String): URL? =
            runCatching {
                val encoded = Uri.encode(normalizeDir(rawHref), "/")
                URL(null, "${BaiduDriveConfig.scheme}://$kind$encoded", virtualHandler)
            }.getOrNull()

        /**
         * List and file URLs both name a path; downloads and sizes accept either.
         */
        private fun pathFromURL(url: URL): String? {
            if (!url.protocol.equals(BaiduDriveConfig.scheme, ignoreCase = true)) return null
            return normalizeDir(Uri.decode(url.path.orEmpty()))
        }

        fun buildAuthorizeURL(): String =
            Uri.parse("${BaiduDriveConfig.oauthBaseURL}/oauth/2.0/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", BaiduDriveConfig.clientId)
                .appendQueryParameter("redirect_uri", BaiduDriveConfig.redirectURI)
                .appendQueryParameter("scope", BaiduDriveConfig.scope)
                .appendQueryParameter("display", "mobile")
                .build()
                .toString()

        /**
         * Only the exact redirect of buildAuthorizeURL is accepted. A denied sign-in comes back
         * with error= and no code.
         */
        fun parseOAuthCallback(uri: Uri): Result<String> {
            if (uri.scheme != "vellaren" || uri.host != "baidu" || uri.path != "/callback") {
                return Result.failure(invalidURL())
            }
            val code = uri.getQueryParameter("code")?.trim().orEmpty()
            if (code.isEmpty()) {
                return Result.failure(
                    BaiduDriveException(BaiduDriveException.Kind.AUTH_FAILED, msg(R.string.remote_baidu_auth_failed))
                )
            }
            return Result.success(code)
        }

        suspend fun exchangeToken(code: String): Result<BaiduAuthPack> =
            withContext(Dispatchers.IO) {
                runCatching {
                    val json = tokenRequest(BaiduDriveException.Kind.AUTH_FAILED) {
                        addQueryParameter("grant_type", "authorization_code")
                        addQueryParameter("code", code)
                        addQueryParameter("redirect_uri", BaiduDriveConfig.redirectURI)
                    }
                    val access = json.optString("access_token")
                    BaiduAuthPack(
                        refreshToken = json.optString("refresh_token"),
                        accessToken = access,
                        expiresIn = json.optInt("expires_in", DEFAULT_EXPIRES_IN),
                        userName = fetchUserName(access)
                    )
                }
            }

        /**
         * A failed lookup gives "", which makeRecord shows as the default name; it never fails
         * sign-in.
         */
        private fun fetchUserName(accessToken: String): String =
            runCatching {
                val url = "${BaiduDriveConfig.apiBaseURL}/rest/2.0/xpan/nas".toHttpUrl().newBuilder()
                    .addQueryParameter("method", "uinfo")
                    .addQueryParameter("access_token", accessToken)
                    .build()
                val json = checkAPI(getJSON(url))
                json.optString("netdisk_name").trim().ifEmpty { json.optString("baidu_name").trim() }
            }.getOrDefault("")

        private fun refreshTokens(refreshToken: String): TokenState {
            val json = tokenRequest(BaiduDriveException.Kind.TOKEN_FAILED) {
                addQueryParameter("grant_type", "refresh_token")
                addQueryParameter("refresh_token", refreshToken)
            }
            return TokenState(
                access = json.optString("access_token"),
                refresh = json.optString("refresh_token"),
                expireAt = now() + json.optInt("expires_in", DEFAULT_EXPIRES_IN)
            )
        }

        /**
         * A refused code or refresh token comes back as {"error": …} without tokens, which fails
         * with the given kind.
         */
        private fun tokenRequest(kind: BaiduDriveException.Kind, params: HttpUrl.Builder.() -> Unit): JSONObject {
            val url = "${BaiduDriveConfig.oauthBaseURL}/oauth/2.0/token".toHttpUrl().newBuilder()
                .apply(params)
                .addQueryParameter("client_id", BaiduDriveConfig.clientId)
                .addQueryParameter("client_secret", BaiduDriveConfig.clientSecret)
                .build()
            val json = getJSON(url)
            if (json.optString("access_token").isEmpty() || json.optString("refresh_token").isEmpty()) {
                throw if (kind == BaiduDriveException.Kind.AUTH_FAILED) {
                    BaiduDriveException(kind, msg(R.string.remote_baidu_auth_failed))
                } else {
                    tokenFailed()
                }
            }
            return json
        }

        /**
         * Baidu reports errors in JSON bodies, on 4xx answers too. Only a status without such a
         * body becomes an HTTP error.
         */
        private fun getJSON(url: HttpUrl): JSONObject {
            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", USER_AGENT)
                .build()
            httpClient.newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                val reportsError = json != null &&
                    (json.has("errno") || json.has("error_code") || json.has("error"))
                if (json != null && (response.isSuccessful || reportsError)) return json
                if (response.isSuccessful) {
                    throw BaiduDriveException(BaiduDriveException.Kind.PARSE, msg(R.string.remote_parse_failed))
                }
                throw BaiduDriveException(
                    BaiduDriveException.Kind.HTTP,
                    msg(R.string.remote_http_error_format, response.code)
                )
            }
        }

        /**
         * errno -6 / 111 (xpan) and error_code 110 / 111 (gateway) mean the access token is
         * invalid or expired. Any other non-zero code is an API error showing that code.
         */
        private fun checkAPI(json: JSONObject): JSONObject {
            val errno = json.optInt("errno", 0)
            val errorCode = json.optInt("error_code", 0)
            if (errno == -6 || errno == 111 || errorCode == 110 || errorCode == 111 || json.has("error")) {
                throw tokenFailed()
            }
            val code = if (errno != 0) errno else errorCode
            if (code != 0) {
                throw BaiduDriveException(
                    BaiduDriveException.Kind.API,
                    msg(R.string.remote_baidu_api_error_format, code)
                )
            }
            return json
        }

        private fun validToken(state: TokenState?): String? =
            state?.takeIf { it.expireAt > now() + 60 }?.access

        private fun now(): Long = System.currentTimeMillis() / 1000

        private fun invalidURL() =
            BaiduDriveException(BaiduDriveException.Kind.INVALID_URL, msg(R.string.remote_invalid_url))

        private fun tokenFailed() =
            BaiduDriveException(BaiduDriveException.Kind.TOKEN_FAILED, msg(R.string.remote_baidu_token_failed))

        private fun downloadFailed() =
            BaiduDriveException(BaiduDriveException.Kind.DOWNLOAD, msg(R.string.remote_download_failed))

        private fun msg(id: Int, vararg args: Any): String =
            GlobalSetting.app.getString(id, *args)
    }
}
