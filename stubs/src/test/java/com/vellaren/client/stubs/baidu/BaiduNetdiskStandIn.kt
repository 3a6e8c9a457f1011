/*
 * Stand-in for Baidu's sign-in (openapi.baidu.com OAuth 2.0) and netdisk (pan.baidu.com xpan)
 * servers, which cannot be had here. A small HTTP server on loopback (JDK com.sun.net.httpserver)
 * answering the calls tool.BaiduDriveClient makes, in the shapes of Baidu's public API:
 *  - GET /oauth/2.0/authorize: a plain sign-in (no login page): issues a code and redirects to
 *    redirect_uri?code=…
 *  - GET /oauth/2.0/token: grant_type authorization_code (code once, id/secret/redirect_uri must
 *    match) or refresh_token (each refresh token works once); {error, error_description} else.
 *  - GET /rest/2.0/xpan/nas?method=uinfo, /rest/2.0/xpan/file?method=list (dir, start, limit;
 *    folders first, then by name), /rest/2.0/xpan/multimedia?method=filemetas (fsids, dlink=1).
 *    A bad access token gives errno -6, an expired one errno 111, a missing folder errno -9.
 *  - GET /file/<fs_id> (the dlink, plus access_token, User-Agent pan.baidu.com): the bytes, with
 *    Range (206) support.
 * The drive is a local folder; fs_ids are handed out per path as they are first listed.
 *
 * Tests: `val server = BaiduNetdiskStandIn(folder); server.start(); server.applySystemProperties()`,
 * then `server.stop()` and `BaiduNetdiskStandIn.clearSystemProperties()`.
 * By hand: `main` with `<folder> [port]`; it prints the -D settings for the app's JVM.
 */
package com.vellaren.client.stubs.baidu

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class BaiduNetdiskStandIn(
    root: File,
    val clientId: String = "standin-client",
    val clientSecret: String = "standin-secret",
    /** Account name given by uinfo. */
    var netdiskName: String = "standin_user",
    /** Lifetime in seconds of newly issued access tokens. */
    var expiresIn: Int = 2592000,
) {
    private val root: File = root.canonicalFile
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Issued codes → the redirect_uri they were asked for. */
    private val codes = ConcurrentHashMap<String, String>()
    /** Live access tokens → expiry in epoch ms. */
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val idsByPath = ConcurrentHashMap<String, Long>()
    private val pathsById = ConcurrentHashMap<Long, String>()
    private val nextId = AtomicLong(100000)

    /** Number of refresh_token grants served, for tests. */
    val refreshCount = AtomicLong()

    lateinit var baseURL: String
        private set

    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (error: Exception) {
                sendJSON(exchange, 500, JsonObject().apply { addProperty("error_msg", error.toString()) })
            } finally {
                exchange.close()
            }
        }
        val pool = Executors.newCachedThreadPool()
        http.executor = pool
        http.start()
        server = http
        executor = pool
        baseURL = "http://127.0.0.1:${http.address.port}"
        return baseURL
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Points BaiduDriveClient (through BaiduDriveConfig) at this server. */
    fun applySystemProperties() {
        System.setProperty("vellaren.baidu.clientId", clientId)
        System.setProperty("vellaren.baidu.clientSecret", clientSecret)
        System.setProperty("vellaren.baidu.oauthBase", baseURL)
        System.setProperty("vellaren.baidu.apiBase", baseURL)
    }

    /** Makes every issued access token expired, as after its lifetime. */
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, _ -> 0L }
    }

    /** What the sign-in page would do after the user agrees: a fresh code for redirectUri. */
    fun issueCode(redirectUri: String): String {
        val code = UUID.randomUUID().toString().replace("-", "")
        codes[code] = redirectUri
        return code
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        when {
            path == "/oauth/2.0/authorize" -> authorize(exchange, query)
            path == "/oauth/2.0/token" -> token(exchange, query)
            path == "/rest/2.0/xpan/nas" && query["method"] == "uinfo" ->
                withToken(exchange, query) { uinfo() }
            path == "/rest/2.0/xpan/file" && query["method"] == "list" ->
                withToken(exchange, query) { list(query) }
            path == "/rest/2.0/xpan/multimedia" && query["method"] == "filemetas" ->
                withToken(exchange, query) { filemetas(query) }
            path.startsWith("/file/") -> download(exchange, path.removePrefix("/file/"), query)
            else -> sendJSON(exchange, 404, JsonObject().apply {
                addProperty("error_code", 3)
                addProperty("error_msg", "Unsupported openapi method")
            })
        }
    }

    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        val redirect = query["redirect_uri"].orEmpty()
        if (query["response_type"] != "code" || query["client_id"] != clientId || redirect.isEmpty()) {
            sendJSON(exchange, 400, oauthError("invalid_request", "bad authorize request"))
            return
        }
        // Any state parameter in the request is dropped here, while Baidu, as OAuth 2.0 asks,
        // sends state back to redirect_uri along with the code.
        val location = "$redirect?code=${URLEncoder.encode(issueCode(redirect), "UTF-8")}"
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun token(exchange: HttpExchange, query: Map<String, String>) {
        if (query["client_id"] != clientId || query["client_secret"] != clientSecret) {
            sendJSON(exchange, 401, oauthError("invalid_client", "unknown client id or secret"))
            return
        }
        val granted = when (query["grant_type"]) {
            "authorization_code" -> {
                val redirect = codes.remove(query["code"].orEmpty())
                redirect != null && redirect == query["redirect_uri"]
            }
            "refresh_token" -> refreshTokens.remove(query["refresh_token"].orEmpty()).also {
                if (it) refreshCount.incrementAndGet()
            }
            else -> false
        }
        if (!granted) {
            sendJSON(exchange, 400, oauthError("invalid_grant", "Invalid authorization code or refresh token"))
            return
        }
        val access = "121.${UUID.randomUUID().toString().replace("-", "")}"
        val refresh = "122.${UUID.randomUUID().toString().replace("-", "")}"
        accessTokens[access] = System.currentTimeMillis() + expiresIn * 1000L
        refreshTokens.add(refresh)
        sendJSON(exchange, 200, JsonObject().apply {
            addProperty("access_token", access)
            addProperty("refresh_token", refresh)
            addProperty("expires_in", expiresIn)
            addProperty("scope", "basic netdisk")
            addProperty("session_key", "")
            addProperty("session_secret", "")
        })
    }

    private fun withToken(exchange: HttpExchange, query: Map<String, String>, answer: () -> JsonObject) {
        val expiry = accessTokens[query["access_token"].orEmpty()]
        val json = when {
            expiry == null -> errno(-6)
            expiry <= System.currentTimeMillis() -> errno(111)
            else -> answer()
        }
        sendJSON(exchange, 200, json)
    }

    /**
     * Every token gets the same fixed uk, vip_type 0 and empty avatar_url, with the name taken
     * from netdiskName, whereas Baidu's uinfo reports the signed-in account's own values.
     */
    private fun uinfo(): JsonObject = errno(0).apply {
        addProperty("baidu_name", netdiskName)
        addProperty("netdisk_name", netdiskName)
        addProperty("avatar_url", "")
        addProperty("vip_type", 0)
        addProperty("uk", 1000001)
    }

    private fun list(query: Map<String, String>): JsonObject {
        // Only dir, start and limit are read; order, desc and the other options that Baidu's list
        // call takes are ignored, so callers cannot change the sort order or filter the results
        // here.
        val dirPath = query["dir"] ?: "/"
        val dir = fileAt(dirPath)?.takeIf { it.isDirectory } ?: return errno(-9)
        val children = dir.listFiles().orEmpty()
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name }))
        val start = query["start"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 1000
        val list = JsonArray()
        children.drop(start).take(limit).forEach { list.add(meta(it, false)) }
        return errno(0).apply { add("list", list) }
    }

    private fun filemetas(query: Map<String, String>): JsonObject {
        val ids = query["fsids"].orEmpty().trim('[', ']').split(',').mapNotNull { it.trim().toLongOrNull() }
        val files = ids.map { id -> pathsById[id]?.let { fileAt(it) }?.takeIf { it.exists() } }
        if (ids.isEmpty() || files.any { it == null }) return errno(12)
        val list = JsonArray()
        files.forEach { list.add(meta(it!!, query["dlink"] == "1")) }
        return errno(0).apply { add("list", list) }
    }

    private fun download(exchange: HttpExchange, rawId: String, query: Map<String, String>) {
        val expiry = accessTokens[query["access_token"].orEmpty()]
        val file = rawId.toLongOrNull()?.let { pathsById[it] }?.let { fileAt(it) }
        when {
            // Baidu's download host refuses links without a live token or the pan.baidu.com agent.
            expiry == null || expiry <= System.currentTimeMillis() ||
                exchange.requestHeaders.getFirst("User-Agent") != "pan.baidu.com" -> {
                sendJSON(exchange, 403, JsonObject().apply {
                    addProperty("error_code", 31326)
                    addProperty("error_msg", "user is not authorized")
                })
                return
            }
            file == null || !file.isFile -> {
                sendJSON(exchange, 404, JsonObject().apply {
                    addProperty("error_code", 31066)
                    addProperty("error_msg", "file does not exist")
                })
                return
            }
        }
        val length = file!!.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        var from = 0L
        var to = length - 1
        val status = if (range != null) {
            from = range.groupValues[1].toLong()
            range.groupValues[2].toLongOrNull()?.let { to = minOf(it, length - 1) }
            if (from >= length) {
                exchange.responseHeaders.add("Content-Range", "bytes */$length")
                exchange.sendResponseHeaders(416, -1)
                return
            }
            exchange.responseHeaders.add("Content-Range", "bytes $from-$to/$length")
            206
        } else {
            200
        }
        val count = to - from + 1
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(status, if (count == 0L) -1 else count)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = count
            exchange.responseBody.use { out ->
                while (left > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n)
                    left -= n
                }
            }
        }
    }

    private fun meta(file: File, withDlink: Boolean): JsonObject {
        val path = drivePath(file)
        val id = idsByPath.computeIfAbsent(path) { nextId.incrementAndGet().also { id -> pathsById[id] = path } }
        return JsonObject().apply {
            addProperty("fs_id", id)
            addProperty("path", path)
            addProperty("server_filename", file.name)
            addProperty("filename", file.name)
            addProperty("isdir", if (file.isDirectory) 1 else 0)
            addProperty("size", if (file.isDirectory) 0 else file.length())
            addProperty("server_mtime", file.lastModified() / 1000)
            // This dlink keeps working for as long as some access token is live, unlike Baidu's
            // download links, which lapse a few hours after filemetas hands them out.
            if (withDlink && file.isFile) addProperty("dlink", "$baseURL/file/$id?fid=$id")
        }
    }

    private fun drivePath(file: File): String =
        "/" + file.canonicalFile.relativeTo(root).invariantSeparatorsPath

    /** Drive paths map into the folder; anything resolving outside it is not there. */
    private fun fileAt(drivePath: String): File? {
        val file = File(root, drivePath.trimStart('/')).canonicalFile
        return file.takeIf { it == root || it.path.startsWith(root.path + File.separator) }
    }

    private fun errno(code: Int) = JsonObject().apply {
        addProperty("errno", code)
        addProperty("request_id", System.nanoTime())
    }

    private fun oauthError(error: String, description: String) = JsonObject().apply {
        addProperty("error", error)
        addProperty("error_description", description)
    }

    private fun sendJSON(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            key to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        fun clearSystemProperties() {
            listOf("clientId", "clientSecret", "oauthBase", "apiBase")
                .forEach { System.clearProperty("vellaren.baidu.$it") }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val folder = File(args.getOrNull(0) ?: error("usage: BaiduNetdiskStandIn <folder> [port]"))
            val server = BaiduNetdiskStandIn(folder)
            val base = server.start(args.getOrNull(1)?.toInt() ?: 0)
            println(
                "-Dvellaren.baidu.clientId=${server.clientId} -Dvellaren.baidu.clientSecret=${server.clientSecret} " +
                    "-Dvellaren.baidu.oauthBase=$base -Dvellaren.baidu.apiBase=$base"
            )
        }
    }
}
