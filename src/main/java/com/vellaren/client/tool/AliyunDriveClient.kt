/*
 * Connects one stored remote source to a cloud drive's Open API over OkHttp. The source keeps the
 * drive id in baseURL, the refresh token in password and the mount folder's file id in path.
 * Folders and files are addressed by virtual URLs of a custom scheme, with the drive id as host
 * and the file id as path: makeListURL builds them, and listing, size and download calls parse
 * them back with parseListURL before any request. Each request gets an access token from
 * withAccessToken, which caches it per instance and runs refreshes one at a time under a Mutex
 * keyed by source id in the companion. A download first asks the API for a direct download URL and
 * then fetches that URL, while the companion also runs the OAuth code exchange and resolves the
 * drive id and display name into an AliyunAuthPack.
 */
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
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 阿里云盘 Open API 客户端。
 */
class AliyunDriveClient(private val source: RemoteSourceRecord) {

    /**
     * Access token cached for this instance only; it stays null until the first refresh and is
     * read and written only in withAccessToken.
     */
    private var accessToken: String? = null
    /**
     * Expiry in epoch seconds, set to the current time plus expires_in; the starting value of 0
     * forces a refresh on first use.
     */
    private var tokenExpireAt: Long = 0

    /**
     * Lists the mount folder, because "/" maps to the mount path in fileId, and discards the
     * entries, so success means both token and listing worked.
     */
    suspend fun testConnection(): Result<Unit> =
        list("/").map { }

    /**
     * Returns null when the source has no drive id, or when makeListURL cannot build the URL. For
     * example, "/" with a stored path of "f1" gives a URL whose host is the drive id and whose
     * path is "/f1".
     */
    fun listURL(forPath: String): URL? {
        val driveId = driveId() ?: return null
        val fileId = fileId(forPath)
        return makeListURL(driveId, fileId)
    }

    /**
     * Every error, including a missing drive id, comes back as a failed Result instead of being
     * thrown, and all the blocking work runs on the IO dispatcher.
     */
    suspend fun list(path: String): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val listURL = listURL(path)
                    ?: throw AliyunDriveException(
                        AliyunDriveException.Kind.INVALID_URL,
                        msg(R.string.remote_invalid_url)
                    )
                listAtSync(listURL, path)
            }
        }

    /**
     * Lists a folder addressed directly by a virtual URL, for example one returned by listURL or
     * makeListURL.
     */
    suspend fun listAt(url: URL, logicalPath: String = "/"): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                listAtSync(url, logicalPath)
            }
        }

    /**
     * The URL is parsed before a token is requested, so a malformed URL fails without any network
     * traffic.
     */
    private suspend fun listAtSync(url: URL, logicalPath: String): List<WebDAVEntry> {
        val (driveId, parentFileId) = parseListURL(url)
            ?: throw AliyunDriveException(
                AliyunDriveException.Kind.INVALID_URL,
                msg(R.string.remote_invalid_url)
            )
        // getOrThrow turns a token failure into an exception, which the caller's runCatching turns
        // back into a failed Result.
        val token = withAccessToken().getOrThrow()
        return requestFileList(driveId, parentFileId, token)
    }

    /**
     * Returns the size the API reports for the file id in the URL. A URL that does not parse
     * becomes an INVALID_URL failure.
     */
    suspend fun contentLength(url: URL): Result<Int?> =
        withContext(Dispatchers.IO) {
            runCatching {
                val (driveId, fileId) = parseListURL(url)
                    ?: throw AliyunDriveException(
                        AliyunDriveException.Kind.INVALID_URL,
                        msg(R.string.remote_invalid_url)
                    )
                val token = withAccessToken().getOrThrow()
                requestFileInfo(driveId, fileId, token)
            }
        }

    /**
     * Unlike contentLength, a URL that does not parse, or that names the root folder, returns
     * success(null) without a request. The labelled returns leave withContext directly and skip
     * runCatching.
     */
    internal suspend fun contentLengthResult(url: URL): Result<Int?> = withContext(Dispatchers.IO) {
        runCatching {
            val pair = parseListURL(url)
                ?: return@withContext Result.success(null)
            if (pair.second == "root") return@withContext Result.success(null)
            val token = withAccessToken().getOrThrow()
            requestFileInfo(pair.first, pair.second, token)
        }
    }

    /**
     * With offset 0 and no length, httpFetch sends no Range header, so the whole body is returned.
     */
    suspend fun fetchBytes(url: URL): Result<ByteArray> =
        fetchRange(url, offset = 0, length = null)

    /**
     * Works in two steps: resolve a direct download URL through the API, then GET that URL with an
     * optional Range.
     */
    suspend fun fetchRange(url: URL, offset: Int, length: Int?): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching {
                val downloadURL = downloadURL(url).getOrThrow()
                httpFetch(downloadURL, offset, length)
            }
        }

    /**
     * Turns byte progress into a fraction, so 5,000 of 20,000 bytes reports 0.25. Nothing is
     * reported when the total is unknown or zero, and the download always starts from zero
     * existing bytes.
     */
    suspend fun downloadAt(
        url: URL,
        dest: File,
        onProgress: ((Double) -> Unit)? = null
    ): Result<File> =
        downloadAt(url, dest, 0, null) { downloaded, total ->
            if (total != null && total > 0) onProgress?.invoke(downloaded.toDouble() / total)
        }

    /**
     * existingBytes and knownTotal are passed unchanged to RemoteResumableDownload, so a partly
     * written dest file can be continued.
     */
    suspend fun downloadAt(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                val downloadURL = downloadURL(url).getOrThrow()
                httpDownload(downloadURL, dest, existingBytes, knownTotal, byteProgress)
            }
        }

    /**
     * The remote path is mapped through listURL, so this fails early only when there is no drive
     * id or the URL cannot be built. Every other error surfaces from downloadAt.
     */
    suspend fun download(
        remotePath: String,
        dest: File,
        onProgress: ((Double) -> Unit)? = null
    ): Result<File> {
        val url = listURL(remotePath)
            ?: return Result.failure(
                AliyunDriveException(
                    AliyunDriveException.Kind.INVALID_URL,
                    msg(R.string.remote_invalid_url)
                )
            )
        return downloadAt(url, dest, onProgress)
    }

    /**
     * The resumable form of download; the remote path is resolved the same way and then handed to
     * the byte-progress downloadAt.
     */
    suspend fun download(
        remotePath: String,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): Result<File> {
        val url = listURL(remotePath)
            ?: return Result.failure(
                AliyunDriveException(
                    AliyunDriveException.Kind.INVALID_URL,
                    msg(R.string.remote_invalid_url)
                )
            )
        return downloadAt(url, dest, existingBytes, knownTotal, byteProgress)
    }

    /**
     * The drive id is read from baseURL. A blank value gives null, which makes listURL return null
     * and the path-based calls fail as INVALID_URL.
     */
    private fun driveId(): String? =
        source.baseURL?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The refresh token is read from password; a blank value gives null, which makes
     * withAccessToken fail with TOKEN_FAILED.
     */
    private fun refreshToken(): String? =
        source.password?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Maps a logical path to a file id. Empty or "/" gives the mount path (by default "root"), and
     * anything else is used as a file id once trimmed, so " abc " gives "abc".
     */
    private fun fileId(logicalPath: String): String {
        val path = logicalPath.trim()
        if (path.isEmpty() || path == "/") return effectiveMountPath(source)
        if (path == "root") return "root"
        return path
    }

    /**
     * The Mutex comes from a companion map keyed by source id, so refreshes from every instance
     * for one source run one at a time. The check inside the lock still reads only this instance's
     * cached fields.
     */
    internal suspend fun withAccessToken(): Result<String> {
        // Cached token is reused while it stays valid for at least another minute.
        val cached = accessToken
        if (cached != null && tokenExpireAt > System.currentTimeMillis() / 1000 + 60) {
            return Result.success(cached)
        }
        // A missing refresh token fails at once, before the lock is taken.
        val refresh = refreshToken()
            ?: return Result.failure(
                AliyunDriveException(
                    AliyunDriveException.Kind.TOKEN_FAILED,
                    msg(R.string.remote_aliyun_token_failed)
                )
            )
        val sourceId = source.sourceId
        val mutex = refreshMutexes.getOrPut(sourceId) { Mutex() }
        mutex.withLock {
            // Checked again after taking the lock: a coroutine that waited while another call on
            // this instance refreshed reuses that token instead of refreshing a second time.
            val again = accessToken
            if (again != null && tokenExpireAt > System.currentTimeMillis() / 1000 + 60) {
                return Result.success(again)
            }
            // The fields change only when the refresh succeeds, so a failed refresh keeps the old,
            // expired values and the next call tries again.
            return runCatching {
                val (token, expiresIn, _) = refreshAccessToken(refresh)
                accessToken = token
                // For example, at 1,000,000 s with expires_in 7200, the expiry is 1,007,200, and
                // the cache is reused until the clock passes 1,007,140.
                tokenExpireAt = System.currentTimeMillis() / 1000 + expiresIn
                token
            }
        }
    }

    /**
     * Returns every child of the parent in ascending name order, joined across all pages. Items
     * without a name or file id are dropped by entryFrom.
     */
    private suspend fun requestFileList(
        driveId: String,
        parentFileId: String,
        token: String
    ): List<WebDAVEntry> {
        val entries = ArrayList<WebDAVEntry>()
        // Pages of up to 200 entries are fetched until the reply's next_marker is empty.
        var marker = ""
        do {
            val body = JSONObject().apply {
                put("drive_id", driveId)
                put("parent_file_id", parentFileId)
                put("limit", 200)
                put("order_by", "name")
                put("order_direction", "ASC")
                // The first request carries no marker; each later request sends the marker from
                // the previous reply.
                if (marker.isNotEmpty()) put("marker", marker)
            }
            val json = postAPI("/adrive/v1.0/openFile/list", token, body)
            val items = json.optJSONArray("items") ?: JSONArray()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                entryFrom(item)?.let { entries.add(it) }
            }
            // With org.json, optString turns a JSON null into the text "null", so isNull is
            // checked first. Without that check, the loop would send "null" as a marker and never
            // end.
            marker = if (json.isNull("next_marker")) "" else json.optString("next_marker")
        } while (marker.isNotEmpty())
        return entries
    }

    /**
     * Fetches one file's metadata and returns its size only when the JSON value is an Int or Long.
     * For example, 1024 gives 1024, while a missing or string size gives null.
     */
    internal suspend fun requestFileInfo(
        driveId: String,
        fileId: String,
        token: String
    ): Int? {
        val body = JSONObject().apply {
            put("drive_id", driveId)
            put("file_id", fileId)
        }
        val json = postAPI("/adrive/v1.0/openFile/get", token, body)
        val size = json.opt("size")
        return when (size) {
            is Int -> size
            is Long -> size.toInt()
            else -> null
        }
    }

    /**
     * Turns a virtual URL into the real URL to fetch. A URL that does not parse is INVALID_URL,
     * and the root folder id is refused as a DOWNLOAD error before any token or network call.
     */
    private suspend fun downloadURL(url: URL): Result<URL> =
        runCatching {
            val (driveId, fileId) = parseListURL(url)
                ?: throw AliyunDriveException(
                    AliyunDriveException.Kind.INVALID_URL,
                    msg(R.string.remote_invalid_url)
                )
            if (fileId == "root") {
                throw AliyunDriveException(
                    AliyunDriveException.Kind.DOWNLOAD,
                    msg(R.string.remote_download_failed)
                )
            }
            val token = withAccessToken().getOrThrow()
            val body = JSONObject().apply {
                put("drive_id", driveId)
                put("file_id", fileId)
            }
            val json = postAPI("/adrive/v1.0/openFile/getDownloadUrl", token, body)
            // An empty url field becomes a DOWNLOAD error. A non-empty but malformed value makes
            // the URL constructor throw, and runCatching captures that.
            val rawUrl = json.optString("url")
            if (rawUrl.isEmpty()) {
                throw AliyunDriveException(
                    AliyunDriveException.Kind.DOWNLOAD,
                    msg(R.string.remote_download_failed)
                )
            }
            URL(rawUrl)
        }

    /**
     * href and rawHref both hold the file id, so a child's href passed back to listURL or download
     * is treated as a file id by fileId. For example, name "a.zip" with file_id "x1" gives href
     * "x1".
     */
    private fun entryFrom(item: JSONObject): WebDAVEntry? {
        val name = item.optString("name")
        val fileId = item.optString("file_id")
        if (name.isEmpty() || fileId.isEmpty()) return null
        val isFolder = item.optString("type") == "folder"
        val size = if (isFolder) {
            null
        } else {
            // Folders get no size. optLong gives 0 when the key is absent, so takeIf keeps a 0
            // only when "size" is actually present: a missing size gives null, an explicit 0 gives
            // 0.
            item.optLong("size").takeIf { it > 0 || item.has("size") }
        }
        return WebDAVEntry(
            name = name,
            href = fileId,
            rawHref = fileId,
            isDirectory = isFolder,
            fileSize = size
        )
    }

    /**
     * A blocking GET that runs on the caller's thread; fetchRange calls it inside the IO
     * dispatcher.
     */
    private fun httpFetch(url: URL, offset: Int, length: Int?): ByteArray {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "vellaren")
            .apply {
                if (offset > 0 || length != null) {
                    val range = if (length != null) {
                        // The end of the range is inclusive, so offset 100 with length 50 gives
                        // "bytes=100-149".
                        val end = offset + length - 1
                        "bytes=$offset-$end"
                    } else {
                        "bytes=$offset-"
                    }
                    header("Range", range)
                }
            }
            .build()
        httpClient.newCall(request).execute().use { response ->
            val code = response.code
            // Any 2xx status passes, both 200 and 206. If the server ignores Range and sends the
            // full body with 200, that full body is returned.
            if (code !in 200..299) {
                throw AliyunDriveException(
                    AliyunDriveException.Kind.HTTP,
                    msg(R.string.remote_http_error_format, code)
                )
            }
            // bytes() reads the whole response body into memory, so this path only suits ranges or
            // small files.
            return response.body?.bytes()
                ?: throw AliyunDriveException(
                    AliyunDriveException.Kind.DOWNLOAD,
                    msg(R.string.remote_download_failed)
                )
        }
    }

    /**
     * Streams the response into dest through RemoteResumableDownload, then maps any failure to an
     * AliyunDriveException.
     */
    private fun httpDownload(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit
    ): File {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "vellaren")
            .build()
        // newBuilder shares the connection pool and dispatcher of the shared client and only
        // raises the read timeout to 300 s.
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
            // A message of exactly "HTTP <number>" becomes an HTTP error with that code, so "HTTP
            // 416" gives 416. Any other failure becomes a generic DOWNLOAD error, and the original
            // cause is not kept.
            val code = error.message?.removePrefix("HTTP ")?.toIntOrNull()
            if (code != null) {
                throw AliyunDriveException(
                    AliyunDriveException.Kind.HTTP,
                    msg(R.string.remote_http_error_format, code)
                )
            }
            throw AliyunDriveException(
                AliyunDriveException.Kind.DOWNLOAD,
                msg(R.string.remote_download_failed)
            )
        }
    }

    companion object {
        private const val CLIENT_ID = ""
        private const val CLIENT_SECRET = ""

        /**
         * Refresh locks keyed by source id and shared by all client instances; withAccessToken
         * creates an entry the first time a source needs a refresh.
         */
        private val refreshMutexes = ConcurrentHashMap<String, Mutex>()

        /**
         * One client shared by every instance and by the companion calls. httpDownload derives its
         * own copy with a longer read timeout.
         */
        private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        private val jsonType = "application/json".toMediaType()

        /**
         * True only when CLIENT_ID holds text other than whitespace.
         */
        val isConfigured: Boolean get() =
            CLIENT_ID.trim().isNotEmpty()

        /**
         * A token failure always shows the fixed token message. Any other error shows its own
         * message, falling back to the invalid-URL text when the message is null.
         */
        fun userMessage(error: Throwable): String =
            when (error) {
                is AliyunDriveException -> when (error.kind) {
                    AliyunDriveException.Kind.TOKEN_FAILED ->
                        msg(R.string.remote_aliyun_token_failed)
                    AliyunDriveException.Kind.API ->
                        error.message ?: msg(R.string.remote_invalid_url)
                    else -> error.message ?: msg(R.string.remote_invalid_url)
                }
                else -> error.message ?: msg(R.string.remote_invalid_url)
            }

        /**
         * Stores the drive id in baseURL, the refresh token in password and "root" as the mount
         * path, using a new random UUID as source id unless one is passed.
         */
        fun makeRecord(pack: AliyunAuthPack, sourceId: String = UUID.randomUUID().toString()): RemoteSourceRecord =
            RemoteSourceRecord(
                sourceId = sourceId,
                name = pack.userName,
                type = RemoteSourceType.ALIYUN.value,
                baseURL = pack.driveId,
                path = "root",
                password = pack.refreshToken
            )

        /**
         * Prefers the record stored in RemoteSourceManager under the same id, so a caller holding
         * an older copy still gets the stored fields, such as the current refresh token. The given
         * record is used only when none is stored.
         */
        fun client(source: RemoteSourceRecord): AliyunDriveClient {
            val stored = RemoteSourceManager.source(source.sourceId) ?: source
            return AliyunDriveClient(stored)
        }

        /**
         * A null, empty or "/" path gives "root", and " f1 " gives "f1".
         */
        fun effectiveMountPath(source: RemoteSourceRecord): String {
            val path = source.path?.trim().orEmpty()
            return if (path.isEmpty() || path == "/") "root" else path
        }

        /**
         * Gives the file id part of a virtual URL ("root" when its path is empty), or null when
         * the scheme differs or the host is missing.
         */
        fun shelfPathFromListURL(url: URL): String? =
            parseListURL(url)?.second

        /**
         * Trims the chosen file id and stores it as path; a blank id becomes "root".
         */
        fun finalizeShelfRecord(source: RemoteSourceRecord, shelfFileId: String): RemoteSourceRecord =
            source.copy(path = shelfFileId.trim().ifEmpty { "root" })

        /**
         * Empty, "/" and "root" all give "/root". For example, drive "d1" with file "f9" gives a
         * URL with host "d1" and path "/f9", and the result is null if the URL constructor rejects
         * the spec.
         */
        fun makeListURL(driveId: String, fileId: String): URL? {
            val trimmed = fileId.trim()
            val pathSegment = if (trimmed.isEmpty() || trimmed == "/" || trimmed == "root") {
                "/root"
            } else {
                "/$trimmed"
            }
            return virtualURL("iseecartoonali://$driveId$pathSegment")
        }

        fun parseListURL(url: URL): Pair<String, String>? {
            val uri = Uri.parse(url.toString())
            // The scheme is compared case-insensitively, so URLs whose scheme differs only in case
            // still parse.
            if (uri.scheme?.lowercase(Locale.ROOT) != "iseecartoonali") return null
            val driveId = uri.host?.trim().orEmpty()
            if (driveId.isEmpty()) return null
            // Slashes are trimmed at both ends, so "/f9/" gives "f9". Inner slashes stay, so
            // "/a/b" gives the single id "a/b".
            val path = uri.path?.trim()?.trim('/').orEmpty()
            val fileId = if (path.isEmpty()) "root" else path
            return driveId to fileId
        }

        /**
         * Builds the OAuth authorize URL with a fixed redirect and read-only scopes;
         * appendQueryParameter encodes each value.
         */
        fun buildAuthorizeURL(): String {
            val base = Uri.parse("https://openapi.alipan.com/oauth/authorize")
            return base.buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", "vellaren://aliyun/callback")
                .appendQueryParameter("scope", "user:base,file:all:read")
                .appendQueryParameter("response_type", "code")
                .build()
                .toString()
        }

        /**
         * Only the exact redirect target, with matching scheme, host and path, is accepted;
         * anything else is INVALID_URL. A missing or blank code is AUTH_FAILED.
         */
        fun parseOAuthCallback(uri: Uri): Result<String> {
            if (uri.scheme != "vellaren" || uri.host != "aliyun" || uri.path != "/callback") {
                return Result.failure(
                    AliyunDriveException(
                        AliyunDriveException.Kind.INVALID_URL,
                        msg(R.string.remote_invalid_url)
                    )
                )
            }
            val code = uri.getQueryParameter("code")?.trim().orEmpty()
            if (code.isEmpty()) {
                return Result.failure(
                    AliyunDriveException(
                        AliyunDriveException.Kind.AUTH_FAILED,
                        msg(R.string.remote_aliyun_auth_failed)
                    )
                )
            }
            return Result.success(code)
        }

        /**
         * Needs both an access token and a refresh token in the reply, or it fails with
         * AUTH_FAILED. resolveAuthPack then finds the drive id and display name.
         */
        suspend fun exchangeToken(code: String): Result<AliyunAuthPack> =
            withContext(Dispatchers.IO) {
                runCatching {
                    val body = JSONObject().apply {
                        put("client_id", CLIENT_ID)
                        put("client_secret", CLIENT_SECRET)
                        put("grant_type", "authorization_code")
                        put("code", code)
                    }
                    val json = postJSON(
                        "https://openapi.alipan.com/oauth/access_token",
                        null,
                        body
                    )
                    val accessToken = json.optString("access_token")
                    if (accessToken.isEmpty()) {
                        throw AliyunDriveException(
                            AliyunDriveException.Kind.AUTH_FAILED,
                            msg(R.string.remote_aliyun_auth_failed)
                        )
                    }
                    val refreshToken = json.optString("refresh_token")
                    if (refreshToken.isEmpty()) {
                        throw AliyunDriveException(
                            AliyunDriveException.Kind.AUTH_FAILED,
                            msg(R.string.remote_aliyun_auth_failed)
                        )
                    }
                    resolveAuthPack(
                        refreshToken,
                        accessToken,
                        json.optString("default_drive_id"),
                        displayName(json)
                    )
                }
            }

        /**
         * Takes credentials and the token endpoint from AliyunDriveConfig and also sends
         * redirect_uri. Only the refresh token is required, because resolveAuthPack refreshes when
         * the access token is empty.
         */
        internal suspend fun exchangeTokenResult(code: String): Result<AliyunAuthPack> = withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("client_id", AliyunDriveConfig.clientId)
                    put("client_secret", AliyunDriveConfig.clientSecret)
                    put("grant_type", "authorization_code")
                    put("code", code)
                    put("redirect_uri", AliyunDriveConfig.redirectURI)
                }
                val response = postJSON(AliyunDriveConfig.oauthTokenURL, null, body)
                val refresh = response.optString("refresh_token").takeIf { it.isNotEmpty() }
                    ?: throw AliyunDriveException(
                        AliyunDriveException.Kind.TOKEN_FAILED,
                        msg(R.string.remote_aliyun_token_failed),
                    )
                resolveAuthPack(
                    refresh = refresh,
                    access = response.optString("access_token"),
                    driveId = response.optString("default_drive_id"),
                    userName = displayName(response),
                )
            }
        }

        /**
         * Fills in whatever the token reply lacked, fetching the drive id and display name as
         * needed, and returns the refresh token, drive id and name.
         */
        internal suspend fun resolveAuthPack(
            refresh: String,
            access: String,
            driveId: String,
            userName: String
        ): AliyunAuthPack {
            suspend fun finish(resolvedDriveId: String, name: String): AliyunAuthPack {
                // A blank name falls back to the localized default.
                val display = name.trim().ifEmpty { defaultDisplayName() }
                return AliyunAuthPack(refresh, resolvedDriveId, display)
            }

            suspend fun resolveName(resolvedDriveId: String, token: String): AliyunAuthPack {
                // A name from the token reply wins. Otherwise it is fetched with the token, and
                // that lookup never throws because it falls back to the default name.
                if (userName.isNotEmpty()) return finish(resolvedDriveId, userName)
                return finish(resolvedDriveId, fetchUserDisplayName(token))
            }

            if (driveId.isNotEmpty()) {
                // When the access token is empty, a refresh gets one even if the name is already
                // known.
                val token = access.ifEmpty { refreshAccessToken(refresh).first }
                return resolveName(driveId, token)
            }
            // Without a drive id, look it up with the access token, or refresh to obtain both.
            val (token, _, resolvedDriveId) = if (access.isNotEmpty()) {
                // The middle value of the Triple is discarded by the destructuring, so only the
                // token and the looked-up drive id are used.
                Triple(access, 7200, fetchDriveId(access))
            } else {
                refreshAccessToken(refresh)
            }
            return resolveName(resolvedDriveId, token)
        }

        /**
         * Prefers a nested "user" object, searched the same way, then the first non-blank
         * nick_name, user_name or name, else "". For example, {"user":{"nick_name":"
         * "},"name":"x"} gives "x".
         */
        internal fun displayName(json: JSONObject): String {
            val user = json.optJSONObject("user")
            if (user != null) {
                val nested = displayName(user)
                if (nested.isNotEmpty()) return nested
            }
            for (key in listOf("nick_name", "user_name", "name")) {
                val value = json.optString(key).trim()
                if (value.isNotEmpty()) return value
            }
            return ""
        }

        private fun defaultDisplayName(): String =
            msg(R.string.remote_aliyun)

        /**
         * Any request or parse failure gives the default name instead of an error.
         */
        private suspend fun fetchUserDisplayName(accessToken: String): String {
            val result = runCatching {
                val name = displayName(postAPI("/adrive/v1.0/user/get", accessToken, JSONObject()))
                name.ifEmpty { defaultDisplayName() }
            }
            return result.getOrDefault(defaultDisplayName())
        }

        /**
         * Uses default_drive_id first, then resource_drive_id, and fails with PARSE when both are
         * empty.
         */
        private suspend fun fetchDriveId(accessToken: String): String {
            val json = postAPI(
                "/adrive/v1.0/user/getDriveInfo",
                accessToken,
                JSONObject()
            )
            val defaultId = json.optString("default_drive_id")
            if (defaultId.isNotEmpty()) return defaultId
            val resource = json.optString("resource_drive_id")
            if (resource.isNotEmpty()) return resource
            throw AliyunDriveException(
                AliyunDriveException.Kind.PARSE,
                msg(R.string.remote_parse_failed)
            )
        }

        /**
         * Returns the new access token, its lifetime in seconds (7200 when expires_in is missing)
         * and a drive id. When the reply has no default_drive_id, the drive id costs an extra
         * request made with the new token.
         */
        private suspend fun refreshAccessToken(refreshToken: String): Triple<String, Int, String> {
            val body = JSONObject().apply {
                put("client_id", CLIENT_ID)
                put("client_secret", CLIENT_SECRET)
                put("grant_type", "refresh_token")
                put("refresh_token", refreshToken)
            }
            val json = postJSON(
                "https://openapi.alipan.com/oauth/access_token",
                null,
                body
            )
            val newToken = json.optString("access_token")
            if (newToken.isEmpty()) {
                throw AliyunDriveException(
                    AliyunDriveException.Kind.TOKEN_FAILED,
                    msg(R.string.remote_aliyun_token_failed)
                )
            }
            val expiresIn = json.optInt("expires_in", 7200)
            val driveId = json.optString("default_drive_id").ifEmpty { null }
                ?: fetchDriveId(newToken)
            return Triple(newToken, expiresIn, driveId)
        }

        // The handler only lets java.net.URL accept the custom scheme; such URLs are never opened.
        private fun virtualURL(spec: String): URL? =
            runCatching {
                URL(null, spec, object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        throw UnsupportedOperationException()
                })
            }.getOrNull()

        /**
         * A blocking POST of a JSON body; the Authorization header is added only for a non-empty
         * token.
         */
        internal fun postJSON(
            url: String,
            accessToken: String?,
            body: JSONObject
        ): JSONObject {
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonType))
                .header("User-Agent", "vellaren")
                .header("Content-Type", "application/json")
                .apply {
                    if (!accessToken.isNullOrEmpty()) {
                        header("Authorization", "Bearer $accessToken")
                    }
                }
                .build()
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(responseBody) }.getOrNull()
                val code = response.code
                // A non-2xx status, or a body that is not JSON, fails. It becomes an API error
                // carrying the server's "message" (or else its "code"), or, when neither is
                // present, an HTTP error with the status, so a 200 with a non-JSON body reports
                // code 200.
                if (code !in 200..299 || json == null) {
                    val apiMessage = json?.optString("message").orEmpty()
                        .ifEmpty { json?.optString("code").orEmpty() }
                    if (apiMessage.isNotEmpty()) {
                        throw AliyunDriveException(AliyunDriveException.Kind.API, apiMessage)
                    }
                    throw AliyunDriveException(
                        AliyunDriveException.Kind.HTTP,
                        msg(R.string.remote_http_error_format, code)
                    )
                }
                return json
            }
        }

        /**
         * Prefixes the Open API host onto path and runs the blocking post on the IO dispatcher.
         */
        private suspend fun postAPI(
            path: String,
            accessToken: String,
            body: JSONObject
        ): JSONObject =
            withContext(Dispatchers.IO) {
                val url = "https://openapi.alipan.com$path"
                postJSON(url, accessToken, body)
            }

        /**
         * Formats a string resource with the given arguments through the context held in
         * GlobalSetting.app.
         */
        internal fun msg(id: Int, vararg args: Any): String =
            GlobalSetting.app.getString(id, *args)
    }
}
