/*
 * Stand-in for the app's own server (the one network/CartoonRequest talks to), which cannot be had.
 * A small HTTP server on loopback (JDK com.sun.net.httpserver) speaking CartoonRequest's protocol:
 * request bodies {"dt": hex(AES-128-CBC(json)), "m5": md5(json)} (or empty for the plain
 * endpoints, where the "tk" header names the user), answers {"code","message","dt","m5"} as
 * network/ApiResponse.parse reads them. All answers come from the server's state: consumers made
 * per device id at login, member info (always unpaid: vipFlag "N"), version check against the
 * latest version it was started with, feedback and import records, VIP plans from a data file,
 * and pay orders that are never paid.
 *
 * It holds the AES key and IV texts in plain (it is the server side); the RSA private key that
 * made ApiConfig's ciphertexts is not part of the project.
 *
 * Tests: `val server = AppServerStandIn(); val baseUrl = server.start()` (a free port) and
 * `System.setProperty("vellaren.api.baseUrl", baseUrl)`; `server.stop()` afterwards.
 * By hand: `main` with `--port 8090 --latest 1.3.0 --min 1.0.0 --plans FILE`.
 */
package com.vellaren.client.stubs.appserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps all its state in memory for the life of the instance and runs every routed request under
 * one lock, which the test-facing readers also take, so those readers return snapshots copied
 * under that lock. Every answer, success or error, goes out with HTTP status 200 and carries its
 * outcome in the envelope's code. Any body that fails to parse, fails to decrypt or fails its
 * checksum is answered with DIA001.
 */
class AppServerStandIn(
    /** Newest app version; an older appVer gets an update offer (updFlg 2). */
    private val latestVersion: String = "1.2.0",
    /** Oldest version still allowed; an older appVer must update (updFlg 3). */
    private val minVersion: String = "0.0.0",
    /** Text of the update dialog; null gives "Vellaren <latest>". */
    updateExplain: String? = null,
    /** VIP plans as a JSON array (PayVipModel fields). */
    plansJson: String = defaultPlansJson(),
) {
    data class Consumer(
        val consumerId: Int,
        val deviceId: String,
        val accountNum: String,
        val token: String,
        val userUuid: String,
        var bindAccount: String = "",
        var infoFetched: Boolean = false,
    )

    data class Feedback(val accountNum: String, val title: String, val content: String, val contact: String)

    data class Order(
        val orderNo: String,
        val accountNum: String,
        val projectid: String,
        val payWay: Int,
        val amount: String,
        val status: String = "UNPAID",
    )

    private class ApiError(val code: String, val zh: String, val en: String) : Exception(en)

    private val updateExplain = updateExplain ?: "Vellaren $latestVersion"
    private val gson = Gson()
    private val plans: JsonArray = JsonParser.parseString(plansJson).asJsonArray
    private val random = SecureRandom()
    private val lock = Any()

    private val consumers = LinkedHashMap<Int, Consumer>()
    private val feedbackList = ArrayList<Feedback>()
    private val importRecords = LinkedHashMap<Int, MutableList<String>>()
    private val orderList = ArrayList<Order>()
    private var nextConsumerId = 1

    // Payment signing keys of this run (the stand-in's own merchant keys).
    private val weChatMerchantKey = hex(ByteArray(16).also { random.nextBytes(it) })
    private val alipayKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var baseUrl: String = ""
        private set

    /** Starts on loopback; port 0 takes a free port. Returns the base URL (no trailing slash). */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "app-server-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- state for tests and logs ----

    fun consumers(): List<Consumer> = synchronized(lock) { consumers.values.map { it.copy() } }

    fun consumerForDevice(deviceId: String): Consumer? =
        synchronized(lock) { consumers.values.firstOrNull { it.deviceId == deviceId }?.copy() }

    fun feedback(): List<Feedback> = synchronized(lock) { feedbackList.toList() }

    fun importRecords(accountNum: String): List<String> = synchronized(lock) {
        val consumer = consumers.values.firstOrNull { it.accountNum == accountNum } ?: return emptyList()
        importRecords[consumer.consumerId].orEmpty().toList()
    }

    fun orders(): List<Order> = synchronized(lock) { orderList.toList() }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val chinese = exchange.requestHeaders.getFirst("language").orEmpty().startsWith("zh")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val answer = try {
            if (exchange.requestMethod != "POST") throw ApiError("DIA404", "接口不存在", "No such endpoint")
            val params = readParams(body)
            val token = exchange.requestHeaders.getFirst("tk").orEmpty()
            synchronized(lock) { route(exchange.requestURI.path, params, token) }
        } catch (e: ApiError) {
            errorEnvelope(e.code, if (chinese) e.zh else e.en)
        } catch (e: Exception) {
            errorEnvelope("DIA001", if (chinese) "请求格式错误" else "Malformed request")
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Empty body → no parameters; else decrypt dt and check m5. */
    private fun readParams(body: String): JsonObject {
        if (body.isBlank()) return JsonObject()
        val envelope = JsonParser.parseString(body).asJsonObject
        val plain = aesDecrypt(envelope.get("dt").asString)
        if (md5(plain) != envelope.get("m5")?.asString) {
            throw ApiError("DIA001", "报文校验失败", "Request checksum mismatch")
        }
        return JsonParser.parseString(plain).asJsonObject
    }

    private fun route(path: String, params: JsonObject, token: String): String = when (path) {
        "/login/login" -> login(params)
        "/system/chkAppUpd" -> chkAppUpd(params)
        "/order/getPayVipList" -> encrypted(JsonObject().apply { add("list", plans.deepCopy()) }.toString())
        "/consumer/getConsumerInfo" -> consumerInfo(signedIn(token))
        "/consumer/bindAccount" -> bindAccount(signedIn(token), params)
        "/consumer/deleteConsumer" -> deleteConsumer(signedIn(token))
        "/consumerFeedback/submitFeedback" -> submitFeedback(signedIn(token), params)
        "/comicsRecord/addComicsRecord" -> addComicsRecord(signedIn(token), params)
        "/order/createVIPPayOrder" -> createVipPayOrder(signedIn(token), params)
        else -> throw ApiError("DIA404", "接口不存在", "No such endpoint")
    }

    private fun signedIn(token: String): Consumer =
        consumers.values.firstOrNull { token.isNotEmpty() && it.token == token }
            ?: throw ApiError("DIA005", "登录已失效，请重新登录", "Login expired, please sign in again")

    private fun JsonObject.text(key: String): String {
        val el = get(key) ?: return ""
        return if (el.isJsonPrimitive) el.asString.trim() else ""
    }

    private fun login(params: JsonObject): String {
        val deviceId = params.text("osId")
        if (deviceId.isEmpty()) throw ApiError("DIA002", "缺少设备标识", "Missing device id")
        val consumer = consumers.values.firstOrNull { it.deviceId == deviceId } ?: run {
            val id = nextConsumerId++
            Consumer(
                consumerId = id,
                deviceId = deviceId,
                accountNum = (10_000_000 + id).toString(),
                token = hex(ByteArray(16).also { random.nextBytes(it) }),
                userUuid = UUID.randomUUID().toString(),
            ).also { consumers[id] = it }
        }
        // The whole plain text is the token.
        return encrypted(consumer.token)
    }

    private fun consumerInfo(consumer: Consumer): String {
        val info = JsonObject().apply {
            addProperty("consumerId", consumer.consumerId)
            addProperty("vipType", 0)
            addProperty("accountNum", consumer.accountNum)
            addProperty("bindAccount", consumer.bindAccount)
            addProperty("vipEndTime", "")
            addProperty("userUuid", consumer.userUuid)
            // Nothing here is ever paid.
            addProperty("vipFlag", "N")
            addProperty("vipTypeStr", "")
            addProperty("newConsumerFlag", if (consumer.infoFetched) "N" else "Y")
            addProperty("dailyFreeMinutes", 60)
        }
        consumer.infoFetched = true
        return encrypted(info.toString())
    }

    private fun chkAppUpd(params: JsonObject): String {
        val appVer = params.text("appVer")
        val updFlg = when {
            compareVersions(appVer, minVersion) < 0 -> 3
            compareVersions(appVer, latestVersion) < 0 -> 2
            else -> 1
        }
        val result = JsonObject().apply {
            addProperty("appVer", latestVersion)
            addProperty("updFlg", updFlg)
            addProperty("updUrl", if (updFlg == 1) "" else "$baseUrl/download/vellaren-$latestVersion.apk")
            addProperty("verExplain", if (updFlg == 1) "" else updateExplain)
        }
        return encrypted(result.toString())
    }

    private fun bindAccount(consumer: Consumer, params: JsonObject): String {
        val target = params.text("bindAccount")
        if (target.isEmpty()) throw ApiError("DIA002", "请输入账号", "Account number is required")
        if (consumer.bindAccount.isNotEmpty()) throw ApiError("DIA011", "账号已绑定", "Account already bound")
        if (target == consumer.accountNum || consumers.values.none { it.accountNum == target }) {
            throw ApiError("DIA012", "账号不存在", "No such account")
        }
        consumer.bindAccount = target
        return encrypted("{}")
    }

    private fun deleteConsumer(consumer: Consumer): String {
        consumers.remove(consumer.consumerId)
        importRecords.remove(consumer.consumerId)
        return encrypted("{}")
    }

    private fun submitFeedback(consumer: Consumer, params: JsonObject): String {
        val content = params.text("content")
        if (content.isEmpty()) throw ApiError("DIA002", "请填写反馈内容", "Feedback content is required")
        feedbackList.add(Feedback(consumer.accountNum, params.text("title"), content, params.text("contact")))
        return encrypted("{}")
    }

    private fun addComicsRecord(consumer: Consumer, params: JsonObject): String {
        val names = params.getAsJsonArray("comicNameList")?.map { it.asString }.orEmpty()
        if (names.isEmpty()) throw ApiError("DIA002", "缺少漫画名称", "No comic names")
        importRecords.getOrPut(consumer.consumerId) { ArrayList() }.addAll(names)
        return encrypted("{}")
    }

    private fun createVipPayOrder(consumer: Consumer, params: JsonObject): String {
        val payWay = params.get("payWay")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        if (payWay != 1 && payWay != 2) throw ApiError("DIA002", "不支持的支付方式", "Unsupported pay way")
        val projectid = params.text("projectid")
        val plan = plans.map { it.asJsonObject }.firstOrNull { it.text("projectid") == projectid }
            ?: throw ApiError("DIA020", "套餐不存在", "No such plan")
        val amount = String.format(Locale.US, "%.2f", plan.get("price").asDouble)
        val orderNo = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) +
            (orderList.size + 1).toString().padStart(6, '0')
        orderList.add(Order(orderNo, consumer.accountNum, projectid, payWay, amount))
        return if (payWay == 1) weChatOrder(orderNo) else alipayOrder(orderNo, amount, plan.text("projectName"))
    }

    private fun weChatOrder(orderNo: String): String {
        val fields = sortedMapOf(
            "appid" to WECHAT_APP_ID,
            "noncestr" to hex(ByteArray(16).also { random.nextBytes(it) }),
            "package" to "Sign=WXPay",
            "partnerid" to WECHAT_PARTNER_ID,
            "prepayid" to "wx$orderNo",
            "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        )
        val signText = fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=$weChatMerchantKey"
        val order = JsonObject().apply {
            addProperty("appId", fields["appid"])
            addProperty("partnerId", fields["partnerid"])
            addProperty("prepayId", fields["prepayid"])
            addProperty("packageValue", fields["package"])
            addProperty("nonceStr", fields["noncestr"])
            addProperty("timeStamp", fields["timestamp"])
            addProperty("sign", md5(signText).uppercase(Locale.US))
        }
        return encrypted(order.toString())
    }

    /** Alipay order string, sent bare in dt as the app reads it ("app_id=..."). */
    private fun alipayOrder(orderNo: String, amount: String, subject: String): String {
        val bizContent = JsonObject().apply {
            addProperty("out_trade_no", orderNo)
            addProperty("total_amount", amount)
            addProperty("subject", subject)
            addProperty("product_code", "QUICK_MSECURITY_PAY")
        }.toString()
        val fields = sortedMapOf(
            "app_id" to ALIPAY_APP_ID,
            "biz_content" to bizContent,
            "charset" to "utf-8",
            "method" to "alipay.trade.app.pay",
            "sign_type" to "RSA2",
            "timestamp" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
            "version" to "1.0",
        )
        val signText = fields.entries.joinToString("&") { "${it.key}=${it.value}" }
        val sign = Signature.getInstance("SHA256withRSA").run {
            initSign(alipayKeys.private)
            update(signText.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(sign())
        }
        val orderString = (fields + ("sign" to sign)).entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return envelope(orderString, orderString)
    }

    // ---- envelope and crypto (same formats as network/ApiCrypto) ----

    private fun encrypted(plain: String): String = envelope(aesEncrypt(plain), plain)

    private fun envelope(dt: String, plain: String): String = gson.toJson(
        linkedMapOf("code" to "SUCCESS", "message" to "", "dt" to dt, "m5" to md5(plain))
    )

    private fun errorEnvelope(code: String, message: String): String =
        gson.toJson(linkedMapOf("code" to code, "message" to message, "dt" to "", "m5" to ""))

    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(
            mode,
            SecretKeySpec(AES_KEY.toByteArray(Charsets.UTF_8).copyOf(16), "AES"),
            IvParameterSpec(AES_IV.toByteArray(Charsets.UTF_8).copyOf(16)),
        )
    }

    private fun aesEncrypt(plain: String): String = hex(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.toByteArray(Charsets.UTF_8)))

    private fun aesDecrypt(hexText: String): String {
        val data = hexText.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return cipher(Cipher.DECRYPT_MODE).doFinal(data).toString(Charsets.UTF_8)
    }

    companion object {
        /** The AES key and IV texts that ApiConfig's ciphertexts recover to. */
        private const val AES_KEY = "zuMToL/PQB28Oqd/"
        private const val AES_IV = "YywNEkc1WQaFpIbq"

        private const val WECHAT_APP_ID = "wx5f1c2a7e90d3b468"
        private const val WECHAT_PARTNER_ID = "1900000109"
        private const val ALIPAY_APP_ID = "2021000000000000"

        private const val PLANS_RESOURCE = "vip-plans.json"

        /** The plan data file, from the test class path. */
        fun defaultPlansJson(): String =
            AppServerStandIn::class.java.getResource(PLANS_RESOURCE)!!.readText()

        private fun md5(text: String): String =
            hex(MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)))

        private fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        private fun compareVersions(a: String, b: String): Int {
            val left = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val right = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(left.size, right.size)) {
                val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
                if (diff != 0) return diff
            }
            return 0
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
            val server = AppServerStandIn(
                latestVersion = options["--latest"] ?: "1.2.0",
                minVersion = options["--min"] ?: "0.0.0",
                updateExplain = options["--explain"],
                plansJson = options["--plans"]?.let { File(it).readText() } ?: defaultPlansJson(),
            )
            val url = server.start(options["--port"]?.toInt() ?: 8090)
            println("App server stand-in on $url (-Dvellaren.api.baseUrl=$url)")
            Thread.currentThread().join()
        }
    }
}
