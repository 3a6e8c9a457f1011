/*
 * Routes each remote-shelf operation to the protocol client that matches the source record's
 * sourceType: WebDAV, SMB, OPDS, Aliyun or Baidu. Any other type gets a failed Result or null.
 * Browsing starts with listURL or shelfRootListURL to get a URL, then listAt reads its entries,
 * then childListURL or resourceURL steps into a child href. The path-based overloads of list,
 * contentLength, fetch and fetchRange build that URL first through listURL, except for SMB, which
 * takes the normalized path directly. WebDAV, SMB and OPDS clients are built new on every call,
 * while Aliyun and Baidu clients come from a client(source) factory.
 */
package com.vellaren.client.tool

import android.util.Log
import com.vellaren.client.R
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import java.io.File
import java.net.URL

/** 协议分发：WebDAV / SMB / OPDS / 阿里云盘 / 百度网盘 */
object RemoteShelfClient {
    /**
     * Tag used only by the connection debug log below.
     */
    private const val LOG_TAG = "RemoteShelf"

    /** 主页点击连接：打印地址和账号，密码只以掩码形式记录 */
    fun debugLogShelfConnect(
        source: RemoteSourceRecord,
        listURL: URL?,
        logicalPath: String,
    ) {
        // Null username or password becomes empty, so the log line never prints "null" for them.
        val user = source.username.orEmpty()
        val password = source.password.orEmpty()
        // The address part depends on the protocol: WebDAV and OPDS show baseURL and path, SMB
        // shows host and share, and the other types show only the list URL and logical path. A
        // null path prints as "/" and a null listURL as "nil".
        val address =
            when (source.sourceType) {
                RemoteSourceType.WEBDAV, RemoteSourceType.OPDS ->
                    "baseURL=${source.baseURL.orEmpty()} path=${source.path ?: "/"} listURL=${listURL?.toString() ?: "nil"} logical=$logicalPath"
                RemoteSourceType.SMB ->
                    "host=${source.host.orEmpty()} share=${source.share.orEmpty()} path=${source.path ?: "/"} listURL=${listURL?.toString() ?: "nil"} logical=$logicalPath"
                else ->
                    "listURL=${listURL?.toString() ?: "nil"} logical=$logicalPath"
            }
        // The password is either empty or a fixed six asterisks, so its length never reaches the
        // log.
        Log.d(
            LOG_TAG,
            "主页连接 type=${source.sourceType} name=${source.name} 地址=$address 账号=$user 密码=${if (password.isEmpty()) "" else "******"}"
        )
    }

    /**
     * The root is just the listing URL for "/", so unknown source types get null here.
     */
    fun shelfRootListURL(source: RemoteSourceRecord): URL? = listURL(source, "/")

    /**
     * Unknown source types fail with the generic invalid-URL message instead of throwing; the
     * other suspend dispatchers below use the same fallback.
     */
    suspend fun testConnection(source: RemoteSourceRecord): Result<Unit> =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient(source).testConnection()
            RemoteSourceType.SMB -> SMBClient(source).testConnection()
            RemoteSourceType.OPDS -> OPDSClient(source).testConnection()
            RemoteSourceType.ALIYUN -> AliyunDriveClient.client(source).testConnection()
            RemoteSourceType.BAIDU -> BaiduDriveClient.client(source).testConnection()
            else -> Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
        }

    /**
     * SMB builds its URL through a companion function without creating a client. A null result is
     * what the path-based overloads turn into a failure.
     */
    fun listURL(source: RemoteSourceRecord, path: String): URL? =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient(source).listURL(path)
            RemoteSourceType.SMB -> SMBClient.listURL(source, path)
            RemoteSourceType.OPDS -> OPDSClient(source).listURL(path)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.client(source).listURL(path)
            RemoteSourceType.BAIDU -> BaiduDriveClient.client(source).listURL(path)
            else -> null
        }

    suspend fun listAt(source: RemoteSourceRecord, url: URL, logicalPath: String): Result<List<WebDAVEntry>> =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient(source).listAt(url, logicalPath)
            RemoteSourceType.SMB -> SMBClient(source).listAt(url, logicalPath)
            RemoteSourceType.OPDS -> OPDSClient(source).listAt(url, logicalPath)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.client(source).listAt(url, logicalPath)
            RemoteSourceType.BAIDU -> BaiduDriveClient.client(source).listAt(url, logicalPath)
            else -> Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
        }

    /**
     * SMB lists by logical path without building a URL. For the other types, the return inside the
     * elvis exits list itself with a failure when no URL can be built.
     */
    suspend fun list(source: RemoteSourceRecord, logicalPath: String): Result<List<WebDAVEntry>> =
        when (source.sourceType) {
            RemoteSourceType.SMB -> SMBClient(source).list(logicalPath)
            else -> {
                val url = listURL(source, logicalPath) ?: return Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
                listAt(source, url, logicalPath)
            }
        }

    /**
     * Unknown source types are treated as mounted at the root "/".
     */
    fun effectiveMountPath(source: RemoteSourceRecord): String =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient.effectiveMountPath(source)
            RemoteSourceType.SMB -> SMBClient.effectiveMountPath(source)
            RemoteSourceType.OPDS -> OPDSClient.effectiveMountPath(source)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.effectiveMountPath(source)
            RemoteSourceType.BAIDU -> BaiduDriveClient.effectiveMountPath(source)
            else -> "/"
        }

    /**
     * Aliyun keeps the trimmed href as it is. Baidu passes only absolute hrefs through
     * normalizeDir and keeps relative ones unchanged. For both, a blank href gives null, e.g. "  "
     * gives null and " /a " gives normalizeDir("/a").
     */
    fun pathFromHref(href: String, mountPath: String, source: RemoteSourceRecord): String? =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient.pathFromHref(href, mountPath)
            RemoteSourceType.SMB -> SMBClient.pathFromHref(href, mountPath, source)
            RemoteSourceType.OPDS -> OPDSClient.pathFromHref(href, mountPath)
            RemoteSourceType.ALIYUN -> href.trim().takeIf { it.isNotEmpty() }
            RemoteSourceType.BAIDU ->
                href.trim().takeIf { it.isNotEmpty() }?.let {
                    if (it.startsWith("/")) BaiduDriveClient.normalizeDir(it) else it
                }
            else -> null
        }

    /**
     * Only SMB uses logicalParentPath. Aliyun takes the first part of the pair parsed from the
     * parent URL and returns null if the parent does not parse. Baidu ignores the parent and
     * builds the URL from the href alone. OPDS resolves the href against the parent.
     */
    fun childListURL(
        source: RemoteSourceRecord,
        parent: URL,
        rawHref: String,
        logicalParentPath: String,
    ): URL? =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient.childListURL(parent, rawHref)
            RemoteSourceType.SMB -> SMBClient.childListURL(source, parent, rawHref, logicalParentPath)
            RemoteSourceType.OPDS -> OPDSClient.resolveURL(rawHref, parent)
            RemoteSourceType.ALIYUN -> {
                val parsed = AliyunDriveClient.parseListURL(parent) ?: return null
                AliyunDriveClient.makeListURL(parsed.first, rawHref)
            }
            RemoteSourceType.BAIDU -> BaiduDriveClient.makeListURL(rawHref)
            else -> null
        }

    /**
     * Same routing as childListURL, except that Baidu builds a file URL instead of a list URL.
     * Aliyun uses the same list URL for a file as for a folder.
     */
    fun resourceURL(
        source: RemoteSourceRecord,
        parent: URL,
        rawHref: String,
        logicalParentPath: String,
    ): URL? =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient.resourceURL(parent, rawHref)
            RemoteSourceType.SMB -> SMBClient.resourceURL(source, parent, rawHref, logicalParentPath)
            RemoteSourceType.OPDS -> OPDSClient.resolveURL(rawHref, parent)
            RemoteSourceType.ALIYUN -> {
                val parsed = AliyunDriveClient.parseListURL(parent) ?: return null
                AliyunDriveClient.makeListURL(parsed.first, rawHref)
            }
            RemoteSourceType.BAIDU -> BaiduDriveClient.makeFileURL(rawHref)
            else -> null
        }

    /**
     * A successful Result may still carry a null length, so callers must handle both layers.
     */
    suspend fun contentLength(source: RemoteSourceRecord, url: URL): Result<Int?> =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient(source).contentLength(url)
            RemoteSourceType.SMB -> SMBClient(source).contentLength(url)
            RemoteSourceType.OPDS -> OPDSClient(source).contentLength(url)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.client(source).contentLength(url)
            RemoteSourceType.BAIDU -> BaiduDriveClient.client(source).contentLength(url)
            else -> Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
        }

    /**
     * SMB gets the path after WebDAVClient.normalizePath rather than a URL; the other types
     * resolve it through listURL first.
     */
    suspend fun contentLength(source: RemoteSourceRecord, remotePath: String): Result<Int?> =
        when (source.sourceType) {
            RemoteSourceType.SMB -> SMBClient(source).contentLength(WebDAVClient.normalizePath(remotePath))
            else -> {
                val url = listURL(source, remotePath) ?: return Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
                contentLength(source, url)
            }
        }

    /**
     * Reads the whole resource into memory as one byte array.
     */
    suspend fun fetch(source: RemoteSourceRecord, url: URL): Result<ByteArray> =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient(source).fetchBytes(url)
            RemoteSourceType.SMB -> SMBClient(source).fetchBytes(url)
            RemoteSourceType.OPDS -> OPDSClient(source).fetchBytes(url)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.client(source).fetchBytes(url)
            RemoteSourceType.BAIDU -> BaiduDriveClient.client(source).fetchBytes(url)
            else -> Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
        }

    /**
     * Path overload with the same split as contentLength: SMB gets the normalized path, the others
     * a URL built by listURL.
     */
    suspend fun fetch(source: RemoteSourceRecord, remotePath: String): Result<ByteArray> =
        when (source.sourceType) {
            RemoteSourceType.SMB -> SMBClient(source).fetchBytes(WebDAVClient.normalizePath(remotePath))
            else -> {
                val url = listURL(source, remotePath) ?: return Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
                fetch(source, url)
            }
        }

    /**
     * offset and length reach the protocol client unchanged, with no range check here.
     */
    suspend fun fetchRange(source: RemoteSourceRecord, url: URL, offset: Int, length: Int): Result<ByteArray> =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> WebDAVClient(source).fetchRange(url, offset, length)
            RemoteSourceType.SMB -> SMBClient(source).fetchRange(url, offset, length)
            RemoteSourceType.OPDS -> OPDSClient(source).fetchRange(url, offset, length)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.client(source).fetchRange(url, offset, length)
            RemoteSourceType.BAIDU -> BaiduDriveClient.client(source).fetchRange(url, offset, length)
            else -> Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
        }

    /**
     * SMB reads the range by normalized path; the other types resolve a URL first and then call
     * the URL overload.
     */
    suspend fun fetchRange(source: RemoteSourceRecord, remotePath: String, offset: Int, length: Int): Result<ByteArray> =
        when (source.sourceType) {
            RemoteSourceType.SMB -> SMBClient(source).fetchRange(WebDAVClient.normalizePath(remotePath), offset, length)
            else -> {
                val url = listURL(source, remotePath) ?: return Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
                fetchRange(source, url, offset, length)
            }
        }

    /**
     * Only SMB resolves an href against the logical parent into a remote path; every other type
     * returns null.
     */
    fun resolveRemotePath(source: RemoteSourceRecord, logicalParentPath: String, rawHref: String): String? =
        if (source.sourceType == RemoteSourceType.SMB) {
            SMBClient.resolveRemotePath(source, logicalParentPath, rawHref)
        } else {
            null
        }

    /**
     * Starts from zero bytes with no known total and turns byte counts into a fraction. Progress
     * is skipped while the total is null or zero, e.g. 512 of 2048 bytes reports 0.25.
     */
    suspend fun download(
        source: RemoteSourceRecord,
        fileURL: URL?,
        remotePath: String,
        dest: File,
        onProgress: ((Double) -> Unit)? = null,
    ): Result<File> = download(source, fileURL, remotePath, dest, 0L, null) { written, total ->
        if (total != null && total > 0) onProgress?.invoke(written.toDouble() / total.toDouble())
    }

    /**
     * existingBytes is where writing resumes in dest, and knownTotal is passed on so clients can
     * report progress before they learn the size.
     */
    suspend fun download(
        source: RemoteSourceRecord,
        fileURL: URL?,
        remotePath: String,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (written: Long, total: Long?) -> Unit,
    ): Result<File> =
        when (source.sourceType) {
            RemoteSourceType.WEBDAV -> {
                val client = WebDAVClient(source)
                if (fileURL != null) {
                    // 直链下载失败时改用路径下载
                    val result = client.downloadAt(fileURL, dest, existingBytes, knownTotal, byteProgress)
                    // The fallback resumes from dest.length() rather than existingBytes, so bytes
                    // the failed direct download already wrote are kept and not fetched again.
                    if (result.isSuccess) result else client.download(remotePath, dest, dest.length(), knownTotal, byteProgress)
                } else {
                    client.download(remotePath, dest, existingBytes, knownTotal, byteProgress)
                }
            }
            RemoteSourceType.SMB -> {
                val client = SMBClient(source)
                // SMB ignores fileURL and always downloads by normalized path.
                client.download(WebDAVClient.normalizePath(remotePath), dest, existingBytes, knownTotal, byteProgress)
            }
            RemoteSourceType.OPDS -> {
                val client = OPDSClient(source)
                // OPDS has no path fallback: it uses fileURL or parses remotePath as an absolute
                // URL. runCatching turns a malformed string into null, which then becomes an
                // OPDSException failure.
                val url =
                    fileURL ?: runCatching { URL(remotePath) }.getOrNull()
                        ?: return Result.failure(OPDSException(message = msg(R.string.remote_invalid_url)))
                client.downloadAt(url, dest, existingBytes, knownTotal, byteProgress)
            }
            RemoteSourceType.ALIYUN -> {
                val client = AliyunDriveClient.client(source)
                if (fileURL != null) {
                    val result = client.downloadAt(fileURL, dest, existingBytes, knownTotal, byteProgress)
                    // Same direct-then-path fallback as WebDAV, resuming from the current file
                    // length.
                    if (result.isSuccess) result else client.download(remotePath, dest, dest.length(), knownTotal, byteProgress)
                } else {
                    client.download(remotePath, dest, existingBytes, knownTotal, byteProgress)
                }
            }
            RemoteSourceType.BAIDU -> {
                val client = BaiduDriveClient.client(source)
                if (fileURL != null) {
                    val result = client.downloadAt(fileURL, dest, existingBytes, knownTotal, byteProgress)
                    // Same fallback again; Baidu builds its direct file URLs through makeFileURL
                    // in resourceURL.
                    if (result.isSuccess) result else client.download(remotePath, dest, dest.length(), knownTotal, byteProgress)
                } else {
                    client.download(remotePath, dest, existingBytes, knownTotal, byteProgress)
                }
            }
            else -> Result.failure(WebDAVException(message = msg(R.string.remote_invalid_url)))
        }

    /**
     * Only SMB and Baidu use the shelf flag when wording the message. WebDAV, OPDS and unknown
     * types show the exception's own message, or the invalid-URL text when it has none.
     */
    fun remoteErrorMessage(error: Throwable, source: RemoteSourceRecord, shelf: Boolean): String =
        when (source.sourceType) {
            RemoteSourceType.SMB -> SMBClient.userMessage(error, shelf)
            RemoteSourceType.ALIYUN -> AliyunDriveClient.userMessage(error)
            RemoteSourceType.BAIDU -> BaiduDriveClient.userMessage(error, shelf)
            else -> error.message ?: msg(R.string.remote_invalid_url)
        }

    /**
     * Resolves the text through the application held in GlobalSetting.app, so every failure path
     * depends on that being set.
     */
    private fun msg(id: Int): String = GlobalSetting.app.getString(id)
}
