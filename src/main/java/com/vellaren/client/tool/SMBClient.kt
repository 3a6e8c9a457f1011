/*
 * Talks to SMB shares through jcifs, turning a source record into virtual URLs and back, and lists
 * directories, reads whole files or byte ranges, queries sizes and downloads files with resume
 * support. Two kinds of path are in play: logical paths, which are relative to the source's mount
 * path, and remote paths, which are relative to the share root and already include the mount. The
 * URL-taking methods first turn the URL into a remote path with remotePathFromURL. Each network
 * call goes through runCifs, which builds a fresh CIFSContext for each credential and SPNEGO
 * setting and closes it when that attempt ends. The suspend methods wrap their outcome in Result,
 * and most of them switch to Dispatchers.IO.
 */
package com.vellaren.client.tool

import android.util.Log
import com.vellaren.client.R
import com.vellaren.client.model.RemoteSourceRecord
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URL
import java.net.URLDecoder
import java.util.Properties
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no connection or context between calls; only the source and the resolved password persist,
 * and each operation opens its own contexts inside runCifs.
 */
class SMBClient(
    internal val source: RemoteSourceRecord,
    private val passwordOverride: String? = null,
) {
    companion object {
        private const val TAG = "SMBClient"
        /**
         * Protocol of the virtual URLs built by buildURL; remotePathFromURL and
         * shelfPathFromListURL return null for URLs with any other protocol.
         */
        const val SCHEME = "iseecartoonsmb"

        /**
         * A null path on the source means the share root "/"; the decoded result is the prefix
         * that every logical path is resolved against.
         */
        fun effectiveMountPath(source: RemoteSourceRecord): String =
            WebDAVClient.decodeURLPath(source.path ?: "/")

        /**
         * Unlike remotePathFromURL, this only decodes the URL path and does not normalize it.
         */
        fun shelfPathFromListURL(url: URL): String? {
            if (url.protocol != SCHEME) return null
            return WebDAVClient.decodeURLPath(url.path.orEmpty())
        }

        fun parseAddress(hostInput: String, shareInput: String?): Triple<String, Int?, String?> {
            var host = hostInput.trim()
            var share = shareInput?.trim()?.takeIf { it.isNotEmpty() }
            if (host.lowercase().startsWith("smb://")) host = host.drop(6)
            if (host.startsWith("//")) host = host.drop(2)
            val slash = host.indexOf('/')
            if (slash >= 0) {
                val rest = host.substring(slash + 1).trim('/')
                // Only the first path segment after the host is taken as the share; deeper
                // segments are dropped.
                if (share == null && rest.isNotEmpty()) share = rest.substringBefore('/')
                host = host.substring(0, slash)
            }
            val (bareHost, port) = parseHost(host)
            return Triple(bareHost, port, decodeShareName(share))
        }

        /**
         * Blank input yields null. Malformed percent escapes make URLDecoder throw, and the
         * trimmed raw text is then kept. URLDecoder also turns '+' into a space.
         */
        private fun decodeShareName(share: String?): String? =
            share?.takeIf { it.isNotBlank() }?.let {
                try {
                    URLDecoder.decode(it.trim(), Charsets.UTF_8.name())
                } catch (_: Exception) {
                    it.trim()
                }
            }

        /**
         * Returns null when the share or host is empty. The URL path includes the mount, so it
         * carries a share-relative remote path, not the logical one.
         */
        fun listURL(source: RemoteSourceRecord, path: String): URL? {
            val share = source.share?.trim().orEmpty()
            if (share.isEmpty()) return null
            val (host, port) = parseHost(source.host.orEmpty())
            if (host.isEmpty()) return null
            val mount = effectiveMountPath(source)
            val logical = WebDAVClient.normalizePath(path)
            // The logical root maps straight to the mount; every other path is resolved under it.
            val full = if (logical == "/" && mount != "/") mount else WebDAVClient.resolvePath(mount, logical)
            return buildURL(host, port, share, full)
        }

        /**
         * An empty URL path is treated as "/". Percent-decoding falls back to the raw path on
         * failure, and the result is normalized; either branch of the final elvis yields "/" for
         * the root.
         */
        fun remotePathFromURL(url: URL): String? {
            if (url.protocol != SCHEME) return null
            val raw = url.path?.takeIf { it.isNotEmpty() } ?: "/"
            val decoded = runCatching { URLDecoder.decode(raw, Charsets.UTF_8.name()) }.getOrDefault(raw)
            return WebDAVClient.normalizePath(decoded).takeIf { it != "/" } ?: "/"
        }

        /**
         * Hrefs that are neither http(s) nor this scheme are treated as plain paths and only
         * normalized. URLs of this scheme are decoded through remotePathFromURL; other URLs have
         * their raw path normalized without decoding. A URL that fails to parse gives null.
         */
        fun pathFromHref(href: String, mountPath: String, source: RemoteSourceRecord): String? {
            val trimmed = href.trim()
            // The "http" prefix test also covers "https".
            if (!trimmed.lowercase().startsWith("http") && !trimmed.startsWith("$SCHEME://")) {
                return WebDAVClient.normalizePath(trimmed)
            }
            return try {
                remotePathFromURL(URL(trimmed))
                    ?: WebDAVClient.normalizePath(URL(trimmed).path.orEmpty())
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Joins the href onto the logical parent, then builds the URL through listURL, so the
         * result includes the mount path.
         */
        fun childListURL(source: RemoteSourceRecord, parent: URL, rawHref: String, logicalParentPath: String): URL? {
            val logicalParent = WebDAVClient.normalizePath(logicalParentPath)
            val candidate = if (logicalParent == "/") {
                WebDAVClient.normalizePath("/$rawHref")
            } else {
                WebDAVClient.normalizePath("$logicalParent/$rawHref")
            }
            return listURL(source, candidate)
        }

        /**
         * Built exactly like childListURL, so file URLs and directory URLs have the same form.
         */
        fun resourceURL(source: RemoteSourceRecord, parent: URL, rawHref: String, logicalParentPath: String): URL? {
            val logicalParent = WebDAVClient.normalizePath(logicalParentPath)
            val candidate = if (logicalParent == "/") {
                WebDAVClient.normalizePath("/$rawHref")
            } else {
                WebDAVClient.normalizePath("$logicalParent/$rawHref")
            }
            return listURL(source, candidate)
        }

        /**
         * Produces a share-relative remote path for a child entry: the href is joined to the
         * logical parent, run through pathFromHref, then resolved against the mount. If
         * pathFromHref gives null, the joined path is used as is.
         */
        fun resolveRemotePath(source: RemoteSourceRecord, logicalParentPath: String, rawHref: String): String {
            val logicalParent = WebDAVClient.normalizePath(logicalParentPath)
            val joined = if (logicalParent == "/") {
                WebDAVClient.normalizePath("/$rawHref")
            } else {
                WebDAVClient.normalizePath("$logicalParent/$rawHref")
            }
            val mount = effectiveMountPath(source)
            val resolved = pathFromHref(joined, mount, source) ?: joined
            return WebDAVClient.resolvePath(mount, resolved)
        }

        /**
         * A port embedded in the host text takes precedence over the port argument. The path is
         * percent-encoded by WebDAVClient.buildEncodedURLPath.
         */
        fun buildURL(
            host: String,
            port: Int?,
            share: String,
            path: String,
        ): URL? {
            val (bareHost, embeddedPort) = parseHost(host)
            val portSet = embeddedPort ?: port
            val portPart = portSet?.let { ":$it" }.orEmpty()
            val normalized = WebDAVClient.normalizePath(path)
            val encodedPath = WebDAVClient.buildEncodedURLPath(normalized)
            return try {
                // An explicit handler is passed because java.net.URL refuses unknown protocols
                // without one; any construction failure gives null.
                URL(null, "$SCHEME://$bareHost$portPart$encodedPath", VirtualUrlStreamHandler())
            } catch (_: Exception) {
                null
            }
        }

        fun parseHost(text: String): Pair<String, Int?> {
            var host = text.trim()
            if (host.lowercase().startsWith("smb://")) host = host.drop(6)
            val slash = host.indexOf('/')
            if (slash >= 0) host = host.substring(0, slash)
            val at = host.lastIndexOf('@')
            if (at >= 0) host = host.substring(at + 1)
            val colon = host.lastIndexOf(':')
            // The requirement colon > 0 means a leading colon is never read as a port separator.
            if (colon > 0) {
                val port = host.substring(colon + 1).toIntOrNull()
                if (port != null && port > 0) {
                    return host.substring(0, colon) to port
                }
            }
            return host to null
        }

        fun buildSmbUrl(host: String, port: Int?, share: String?, path: String): String {
            val portPart = port?.let { ":$it" }.orEmpty()
            if (share.isNullOrEmpty()) {
                return "smb://$host$portPart/"
            }
            val normalized = WebDAVClient.normalizePath(path)
            val tail = if (normalized == "/") "" else normalized.drop(1)
            return if (tail.isEmpty()) {
                "smb://$host$portPart/$share/"
            } else {
                "smb://$host$portPart/$share/$tail"
            }
        }

        /**
         * Reads the string through GlobalSetting.app, so that application reference must be set
         * before any error text is produced.
         */
        internal fun msg(res: Int): String = GlobalSetting.app.getString(res)

        /**
         * Same as the three-argument overload with no source, so share-dependent branches behave
         * as if no share is set.
         */
        fun userMessage(error: Throwable, shelf: Boolean): String =
            userMessage(error, shelf, null)

        /**
         * Logs the error, then maps it to a host, share or auth message. SmbAuthException is
         * checked first, then message text patterns in order, then any other SmbException, then a
         * fallback. For example, an SmbException whose message contains "timed out" gives the host
         * message even when shelf is false.
         */
        fun userMessage(error: Throwable, shelf: Boolean, source: RemoteSourceRecord?): String {
            Log.e(TAG, "SMB error shelf=$shelf share=${source?.share} -> ${error.javaClass.simpleName}: ${error.message}")
            // An authentication exception gives the auth message only outside shelf mode when no
            // share is set; otherwise it blames the share.
            if (error is SmbAuthException) {
                return if (shelf) msg(R.string.remote_smb_error_share)
                else if (!source?.share.isNullOrBlank()) msg(R.string.remote_smb_error_share)
                else msg(R.string.remote_smb_error_auth)
            }
            val text = error.message.orEmpty().lowercase()
            return when {
                // Access-denied style text points at credentials when there is no share and at
                // share permissions when there is one.
                text.contains("access is denied") ||
                    text.contains("logon failure") ||
                    text.contains("authentication") ->
                    if (source?.share.isNullOrBlank()) msg(R.string.remote_smb_error_auth)
                    else msg(R.string.remote_smb_error_share)
                text.contains("timeout") || text.contains("timed out") ||
                    text.contains("unreachable") || text.contains("failed to connect") ||
                    text.contains("connection reset") ->
                    msg(R.string.remote_smb_error_host)
                text.contains("cannot find") || text.contains("path_not_found") ||
                    text.contains("bad network name") || text.contains("unknown share") ->
                    msg(R.string.remote_smb_error_share)
                // Only SmbExceptions whose text matched none of the patterns above reach this
                // branch.
                error is SmbException -> {
                    val shareMissing = source?.share.isNullOrBlank()
                    if (shelf) msg(R.string.remote_smb_error_host)
                    else if (shareMissing) msg(R.string.remote_smb_error_auth)
                    else msg(R.string.remote_smb_error_share)
                }
                else -> if (shelf) msg(R.string.remote_smb_error_host) else msg(R.string.remote_smb_error_auth)
            }
        }

        /**
         * Directory names from jcifs end with '/', so the slash is removed before the last segment
         * is taken.
         */
        private fun entryName(item: SmbFile): String =
            item.name.trim().trimEnd('/').substringAfterLast('/')

        /**
         * Drops empty, "." and ".." names and builds each child path under parentPath. Size is
         * null for directories and also when length() throws. The list is sorted by name with
         * ArchivePathUtils.comparePath.
         */
        private fun mapEntries(items: Array<out SmbFile>, parentPath: String): List<WebDAVEntry> {
            val base = WebDAVClient.normalizePath(parentPath)
            return items.mapNotNull { item ->
                val name = entryName(item)
                if (name.isEmpty() || name == "." || name == "..") return@mapNotNull null
                val isDir = item.isDirectory
                val childPath = WebDAVClient.normalizePath(
                    if (base == "/") "/$name" else "$base/$name"
                )
                val size = if (isDir) null else runCatching { item.length() }.getOrNull()
                WebDAVEntry(name, childPath, name, isDir, size)
            }.sortedWith { a, b -> ArchivePathUtils.comparePath(a.name, b.name) }
        }
    }

    /**
     * A non-null override wins, and an empty override becomes null; authAttempts then turns a null
     * password into an empty one. Only a null override falls back to the stored password.
     */
    private val password: String? = when {
        passwordOverride != null -> passwordOverride.ifEmpty { null }
        else -> source.password
    }

    /**
     * Succeeds only when listing the share root returns a non-null array inside runCifs; any
     * failure is wrapped in the Result.
     */
    suspend fun testConnection(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            runCifs { ctx ->
                shareRoot(ctx).listFiles() ?: throw SMBException(msg(R.string.remote_parse_failed))
            }
            Unit
        }
    }

    /**
     * The logical path is resolved against the mount before listing.
     */
    suspend fun list(path: String): Result<List<WebDAVEntry>> = withContext(Dispatchers.IO) {
        runCatching { listByPath(path) }
    }

    /**
     * The URL path already contains the mount, so it is listed as a remote path directly. For
     * other protocols the raw URL path is normalized instead.
     */
    suspend fun listAt(url: URL, @Suppress("UNUSED_PARAMETER") logicalPath: String = "/"): Result<List<WebDAVEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val remote = remotePathFromURL(url)
                    ?: WebDAVClient.normalizePath(url.path.orEmpty())
                listByRemotePath(remote)
            }
        }

    /**
     * Lists the server root and returns each share as (name, name). Names ending in '$'
     * (administrative shares) and empty names are dropped. Fails with the invalid-URL message when
     * no host can be parsed.
     */
    suspend fun listShares(): Result<List<Pair<String, String>>> = withContext(Dispatchers.IO) {
        runCatching {
            val (host, port) = parseHost(source.host.orEmpty())
            if (host.isEmpty()) throw SMBException(msg(R.string.remote_invalid_url))
            val root = buildSmbUrl(host, port, null, "/")
            runCifs {
                SmbFile(root, it).listFiles().orEmpty().mapNotNull { share ->
                    val name = share.name.trim().trimEnd('/')
                    if (name.isEmpty() || name.endsWith('$')) null
                    else name to name
                }
            }
        }
    }

    /**
     * Starts from zero bytes and reports a fraction only when the size is known and positive, so
     * with an unknown size onProgress is never called.
     */
    suspend fun download(
        remotePath: String,
        dest: File,
        onProgress: ((Double) -> Unit)? = null,
    ): Result<File> = download(remotePath, dest, 0L, null) { received, total ->
        if (total != null && total > 0) {
            onProgress?.invoke(received.toDouble() / total.toDouble())
        }
    }

    /**
     * Keeps the first existingBytes of dest and appends the rest. For example, with existingBytes
     * 1000 and a 5000-byte file, dest is cut to 1000 bytes, the input skips 1000 and progress runs
     * from 1000 up to 5000. The size is queried only on a fresh start, so a resume without
     * knownTotal reports a null total.
     */
    suspend fun download(
        remotePath: String,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (received: Long, total: Long?) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            runCifs { ctx ->
                val normalized = WebDAVClient.normalizePath(remotePath)
                val file = openSmbFile(ctx, normalized)
                val total = knownTotal
                    ?: if (existingBytes == 0L) runCatching { file.length() }.getOrNull() else null
                // The parent directory is created first so that the RandomAccessFile and append
                // stream can open dest.
                dest.parentFile?.mkdirs()
                // Resumes after the bytes already in dest; anything past existingBytes is cut off.
                java.io.RandomAccessFile(dest, "rw").use { it.setLength(existingBytes) }
                // Append mode writes after the truncated prefix. runCifs may run this block again
                // on an auth retry, and the truncation above makes each retry restart from the
                // same point.
                java.io.FileOutputStream(dest, true).use { out ->
                    file.inputStream.use { input ->
                        input.skip(existingBytes)
                        val buffer = ByteArray(8192)
                        var totalRead = existingBytes
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            out.write(buffer, 0, read)
                            totalRead += read
                            // Called on the IO thread after every chunk of up to 8192 bytes, with
                            // the running total including the resumed prefix.
                            byteProgress(totalRead, total)
                        }
                    }
                }
                dest
            }
        }
    }

    /**
     * Same fraction progress as the first download overload; a URL of another protocol falls back
     * to its normalized raw path.
     */
    suspend fun downloadAt(
        url: URL,
        dest: File,
        onProgress: ((Double) -> Unit)? = null,
    ): Result<File> = withContext(Dispatchers.IO) {
        val remote = remotePathFromURL(url) ?: WebDAVClient.normalizePath(url.path.orEmpty())
        download(remote, dest, 0L, null) { received, total ->
            if (total != null && total > 0) {
                onProgress?.invoke(received.toDouble() / total.toDouble())
            }
        }
    }

    /**
     * Passes the resume arguments unchanged to the byte-progress download after the URL is turned
     * into a remote path.
     */
    suspend fun downloadAt(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (received: Long, total: Long?) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        val remote = remotePathFromURL(url) ?: WebDAVClient.normalizePath(url.path.orEmpty())
        download(remote, dest, existingBytes, knownTotal, byteProgress)
    }

    /**
     * Reads the whole file into memory in one array.
     */
    suspend fun fetchBytes(remotePath: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            runCifs { ctx ->
                openSmbFile(ctx, WebDAVClient.normalizePath(remotePath)).inputStream.use { it.readBytes() }
            }
        }
    }

    /**
     * Same as the path overload; a URL of another protocol falls back to its normalized raw path.
     */
    suspend fun fetchBytes(url: URL): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val remote = remotePathFromURL(url)
                ?: WebDAVClient.normalizePath(url.path.orEmpty())
            runCifs { ctx ->
                openSmbFile(ctx, remote).inputStream.use { it.readBytes() }
            }
        }
    }

    /**
     * Skips to offset and reads until length bytes are filled or the stream ends, so at end of
     * file the array is shorter. For example, a 100-byte file with offset 90 and length 20 gives
     * 10 bytes. A negative length makes ByteArray throw, and the Result then fails.
     */
    suspend fun fetchRange(remotePath: String, offset: Int, length: Int): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching {
                runCifs { ctx ->
                    openSmbFile(ctx, WebDAVClient.normalizePath(remotePath)).inputStream.use { input ->
                        input.skip(offset.toLong())
                        val out = ByteArray(length)
                        var read = 0
                        while (read < length) {
                            val count = input.read(out, read, length - read)
                            if (count == -1) break
                            read += count
                        }
                        if (read == length) out else out.copyOf(read)
                    }
                }
            }
        }

    /**
     * Same reading loop as the path overload: a full buffer is returned through also, and a short
     * read returns a trimmed copy early from the runCifs block.
     */
    suspend fun fetchRange(url: URL, offset: Int, length: Int): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            runCatching {
                val remote = remotePathFromURL(url)
                    ?: WebDAVClient.normalizePath(url.path.orEmpty())
                runCifs { ctx ->
                    openSmbFile(ctx, remote).inputStream.use { input ->
                        input.skip(offset.toLong())
                        ByteArray(length).also { buf ->
                            var read = 0
                            while (read < length) {
                                val count = input.read(buf, read, length - read)
                                if (count == -1) break
                                read += count
                            }
                            if (read < length) return@runCifs buf.copyOf(read)
                        }
                    }
                }
            }
        }

    /**
     * Size of the file at a share-relative path, read with SmbFile.length() and converted to Int.
     */
    suspend fun contentLength(remotePath: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            runCifs { ctx ->
                openSmbFile(ctx, WebDAVClient.normalizePath(remotePath)).length().toInt()
            }
        }
    }

    /**
     * URL form of contentLength; a URL of another protocol falls back to its normalized raw path.
     */
    suspend fun contentLength(url: URL): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val remote = remotePathFromURL(url)
                ?: WebDAVClient.normalizePath(url.path.orEmpty())
            runCifs { ctx ->
                openSmbFile(ctx, remote).length().toInt()
            }
        }
    }

    /**
     * Converts a logical path into a remote one by resolving it against the mount.
     */
    private fun listByPath(logicalPath: String): List<WebDAVEntry> {
        val remote = WebDAVClient.resolvePath(
            effectiveMountPath(source),
            WebDAVClient.normalizePath(logicalPath),
        )
        return listByRemotePath(remote)
    }

    /**
     * Child paths in the result are built from remotePath, so they are share-relative as well.
     */
    internal fun listByRemotePath(remotePath: String): List<WebDAVEntry> =
        runCifs { ctx ->
            val dir = openSmbDir(ctx, remotePath)
            mapEntries(dir.listFiles().orEmpty(), remotePath)
        }

    /**
     * Tries each credential from authAttempts, first with SPNEGO integrity on and then off. A
     * named user gets up to three credentials, so up to six attempts. An error that does not look
     * like an auth failure is rethrown at once with no further attempts. The block can therefore
     * run more than once, and objects it creates must not be used after it returns because their
     * context is closed.
     */
    internal fun <T> runCifs(block: (CIFSContext) -> T): T {
        var lastError: Throwable? = null
        for (auth in authAttempts()) {
            // Each credential is tried with SPNEGO integrity enabled, then disabled.
            for (disableSpnego in booleanArrayOf(false, true)) {
                val context = createContext(auth, disableSpnego)
                try {
                    return block(context)
                } catch (e: Throwable) {
                    lastError = e
                    Log.w(TAG, "SMB auth try spnegoOff=$disableSpnego -> ${e.message}")
                    if (!isAuthFailure(e)) throw e
                } finally {
                    // Each attempt's context is closed once its block is done, which ends its connections.
                    runCatching { context.close() }
                }
            }
        }
        // authAttempts returns at least one credential, so lastError is set whenever this line is
        // reached.
        throw lastError ?: SMBException(msg(R.string.remote_parse_failed))
    }

    /**
     * Without a username, a single anonymous credential is returned. Otherwise the user is tried
     * with no domain, then with domain WORKGROUP, then as user@WORKGROUP when the name has no '@'.
     * The seen set skips credentials that compare equal.
     */
    private fun authAttempts(): List<NtlmPasswordAuthenticator> {
        val user = source.username?.trim().orEmpty()
        val pass = password.orEmpty()
        if (user.isEmpty()) {
            return listOf(NtlmPasswordAuthenticator("", "", ""))
        }
        val attempts = mutableListOf<NtlmPasswordAuthenticator>()
        val seen = mutableSetOf<NtlmPasswordAuthenticator>()
        fun add(auth: NtlmPasswordAuthenticator) {
            if (seen.add(auth)) attempts.add(auth)
        }
        add(NtlmPasswordAuthenticator("", user, pass))
        add(NtlmPasswordAuthenticator("WORKGROUP", user, pass))
        if (!user.contains("@")) {
            add(NtlmPasswordAuthenticator("", "$user@WORKGROUP", pass))
        }
        return attempts
    }

    /**
     * Each call builds a separate configuration: 30-second connect and response timeouts, DNS
     * before broadcast and WINS for name resolution, and a fixed NetBIOS hostname. SPNEGO
     * integrity is disabled only on the second pass.
     */
    private fun createContext(auth: NtlmPasswordAuthenticator, disableSpnego: Boolean): CIFSContext {
        val props = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "")
            setProperty("jcifs.smb.client.maxVersion", "")
            setProperty("jcifs.smb.client.responseTimeout", "30000")
            setProperty("jcifs.smb.client.connTimeout", "30000")
            setProperty("jcifs.resolveOrder", "DNS,BCAST,WINS")
            setProperty("jcifs.netbios.hostname", "VELLAREN")
            if (disableSpnego) {
                setProperty("jcifs.smb.client.disableSpnegoIntegrity", "true")
            }
        }
        // withCredentials gives a context bound to this credential; runCifs closes it after the
        // attempt.
        return BaseContext(PropertyConfiguration(props)).withCredentials(auth)
    }

    /**
     * SmbAuthException always counts as an auth failure. Otherwise the message text is matched,
     * and this list is broader than userMessage's, also accepting "password" and "account".
     */
    private fun isAuthFailure(e: Throwable): Boolean {
        if (e is SmbAuthException) return true
        val text = e.message.orEmpty().lowercase()
        return text.contains("logon") ||
            text.contains("access is denied") ||
            text.contains("authentication") ||
            text.contains("password") ||
            text.contains("account")
    }

    /**
     * Points at the server root, from which the share is addressed.
     */
    private fun serverRoot(ctx: CIFSContext): SmbFile {
        val (host, port) = parseHost(source.host.orEmpty())
        if (host.isEmpty()) throw SMBException(msg(R.string.remote_invalid_url))
        return SmbFile(buildSmbUrl(host, port, null, "/"), ctx)
    }

    /**
     * jcifs treats only URLs ending in '/' as directories, so the share name gets a trailing slash
     * before it is resolved under the server root.
     */
    private fun shareRoot(ctx: CIFSContext): SmbFile {
        val share = source.share?.trim().orEmpty()
        if (share.isEmpty()) throw SMBException(msg(R.string.remote_invalid_url))
        val shareAddress = if (share.endsWith('/')) share else "$share/"
        return SmbFile(serverRoot(ctx), shareAddress)
    }

    /**
     * The root logical path returns the share itself. Other paths are made relative by dropping
     * the leading '/' and gain a trailing '/' so jcifs opens them as directories.
     */
    private fun openSmbDir(ctx: CIFSContext, logicalPath: String): SmbFile {
        val normalized = WebDAVClient.normalizePath(logicalPath)
        val root = shareRoot(ctx)
        if (normalized == "/") return root
        val rel = normalized.drop(1).let { if (it.endsWith('/')) it else "$it/" }
        return SmbFile(root, rel)
    }

    /**
     * Files have no trailing slash. The share root is rejected because it is a directory, not a
     * readable file.
     */
    internal fun openSmbFile(ctx: CIFSContext, logicalPath: String): SmbFile {
        val normalized = WebDAVClient.normalizePath(logicalPath)
        if (normalized == "/") throw SMBException(msg(R.string.remote_invalid_url))
        return SmbFile(shareRoot(ctx), normalized.drop(1))
    }

    /**
     * Unlike fetchRange, this does not switch dispatchers and runs on the caller's. It seeks with
     * random access instead of skipping through a stream. A length of zero or less returns an
     * empty array without contacting the server.
     */
    suspend fun fetchRangeCifs(
        length: Int,
        remotePath: String,
        offset: Int,
    ): Result<ByteArray> = runCatching {
        if (length <= 0) return@runCatching ByteArray(0)
        runCifs { context ->
            val path = WebDAVClient.normalizePath(remotePath)
            openSmbFile(context, path).openRandomAccess("r").use { access ->
                access.seek(offset.toLong())
                val buffer = ByteArray(length)
                var total = 0
                while (total < buffer.size) {
                    val n = access.read(buffer, total, buffer.size - total)
                    // A read of zero or fewer bytes ends the loop, so the result is trimmed to
                    // what arrived.
                    if (n <= 0) break
                    total += n
                }
                if (total < buffer.size) buffer.copyOf(total) else buffer
            }
        }
    }

    /**
     * Stricter than fetchRange(url): a URL of another protocol fails with the invalid-URL message
     * instead of using its raw path.
     */
    suspend fun fetchRangeFromUrl(
        url: URL,
        offset: Int,
        length: Int,
    ): Result<ByteArray> = runCatching {
        val remotePath = remotePathFromURL(url)
            ?: throw SMBException(msg(R.string.remote_invalid_url))
        fetchRange(remotePath, offset, length).getOrThrow()
    }

    /**
     * A URL of another protocol gives a successful null instead of a failure.
     */
    internal suspend fun requestContentLength(url: URL): Result<Int?> = runCatching {
        remotePathFromURL(url)?.let { contentLength(it).getOrThrow() }
    }

    /**
     * Fails with the invalid-URL message for URLs of other protocols, then reads the whole file.
     */
    internal suspend fun fetchBytesFromUrl(url: URL): Result<ByteArray> = runCatching {
        val path = remotePathFromURL(url)
            ?: throw SMBException(msg(R.string.remote_invalid_url))
        fetchBytes(path).getOrThrow()
    }

    /**
     * Fails for URLs of other protocols; otherwise this is the fraction-progress download from
     * byte zero.
     */
    internal suspend fun downloadAtUrl(
        url: URL,
        dest: File,
        onProgress: (Double) -> Unit,
    ): Result<File> = runCatching {
        val path = remotePathFromURL(url)
            ?: throw SMBException(msg(R.string.remote_invalid_url))
        download(path, dest, onProgress).getOrThrow()
    }

    /**
     * Fails for URLs of other protocols; otherwise this is the truncate-and-append resume of
     * download.
     */
    internal suspend fun downloadAtUrlResumable(
        url: URL,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        byteProgress: (Long, Long?) -> Unit,
    ): Result<File> = runCatching {
        val path = remotePathFromURL(url)
            ?: throw SMBException(msg(R.string.remote_invalid_url))
        download(path, dest, existingBytes, knownTotal, byteProgress).getOrThrow()
    }

    /**
     * Resumes differently from download. The requested offset is clamped to the bytes actually in
     * dest, and both sides are positioned with random access. A fresh start deletes dest and
     * streams the file with 64 KiB buffers. A final progress call reports the real length of dest.
     */
    internal suspend fun downloadRemote(
        remotePath: String,
        dest: File,
        knownTotal: Long?,
        existingBytes: Long,
        byteProgress: ((Long, Long?) -> Unit)?,
    ): Result<File> = runCatching {
        val path = WebDAVClient.normalizePath(remotePath)
        runCifs { ctx ->
            var total = knownTotal?.takeIf { it > 0L }
            val file = openSmbFile(ctx, path)
            dest.parentFile?.mkdirs()
            if (total == null) total = file.length().takeIf { it > 0L }

            // Resume only from bytes actually present locally; otherwise start over.
            var written = existingBytes.coerceAtLeast(0L)
            if (written > 0L) {
                written = minOf(written, (if (dest.exists()) dest.length() else 0L))
                if (written <= 0L || !dest.exists()) {
                    dest.delete()
                    written = 0L
                }
            } else if (dest.exists()) {
                dest.delete()
            }

            // The fresh path writes from the start of a new dest, and progress counts from zero.
            if (written <= 0L) {
                file.inputStream.use { input ->
                    FileOutputStream(dest).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            byteProgress?.invoke(downloaded, total)
                        }
                    }
                }
            } else {
                // The remote seek and the local seek both use the same offset, so the bytes
                // already in dest up to that point stay in place.
                file.openRandomAccess("r").use { src ->
                    src.seek(written)
                    RandomAccessFile(dest, "rw").use { dst ->
                        dst.seek(written)
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = written
                        while (true) {
                            val read = src.read(buffer)
                            if (read <= 0) break
                            dst.write(buffer, 0, read)
                            downloaded += read
                            byteProgress?.invoke(downloaded, total)
                        }
                    }
                }
            }

            // Reports the size on disk once more; with no known total, that length (when positive)
            // is used as the total, so callers see a finished state.
            val doneBytes = if (dest.exists()) dest.length() else 0L
            byteProgress?.invoke(doneBytes, total ?: doneBytes.takeIf { it > 0L })
            dest
        }
    }
}
