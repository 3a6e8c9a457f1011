/*
 * Sends the app's API calls as POST requests and hands each result to a callback on the main
 * thread. Public endpoint methods pick one of three senders: two turn parameters into a JSON body
 * through ApiEncOrDec and ApiCrypto, the third sends an empty body, and all three first make sure
 * ApiEncOrDec is initialised. buildRequest adds session, app, device and language headers. execute
 * refuses to send until privacy consent is recorded; otherwise it runs the call on a pooled thread
 * and parses the reply into an ApiResponse. init must be called with a Context before any request,
 * since headers, the consent check and error messages all read appContext.
 */
package com.vellaren.client.network

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.vellaren.client.BuildConfig
import com.vellaren.client.R
import com.vellaren.client.tool.DeviceIdProvider
import com.vellaren.client.tool.PrivacyConsentStore
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object CartoonRequest {
    /**
     * One client is shared by every call, so OkHttp can reuse its connection pool across requests.
     */
    private val client = OkHttpClient()
    /**
     * A cached pool starts a new thread whenever no idle one is free, so a blocking call never
     * waits behind another.
     */
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by init. Any request made before init throws UninitializedPropertyAccessException as
     * soon as buildRequest reads it.
     */
    private lateinit var appContext: Context

    fun login(params: Map<String, String>, callback: (ApiResponse) -> Unit) =
        post("/login/login", params, callback)

    fun getConsumerInfo(callback: (ApiResponse) -> Unit) =
        postPlain("/consumer/getConsumerInfo", callback)

    fun chkAppUpd(params: Map<String, String>, callback: (ApiResponse) -> Unit) =
        post("/system/chkAppUpd", params, callback)

    fun submitFeedback(params: Map<String, String>, callback: (ApiResponse) -> Unit) =
        post("/consumerFeedback/submitFeedback", params, callback)

    fun addComicsRecord(params: Map<String, Any>, callback: (ApiResponse) -> Unit) =
        postAny("/comicsRecord/addComicsRecord", params, callback)

    fun bindAccount(params: Map<String, String>, callback: (ApiResponse) -> Unit) =
        post("/consumer/bindAccount", params, callback)

    fun deleteConsumer(callback: (ApiResponse) -> Unit) =
        postPlain("/consumer/deleteConsumer", callback)

    fun getPayVipList(callback: (ApiResponse) -> Unit) =
        postPlain("/order/getPayVipList", callback)

    /**
     * payWay is an Int, so this call goes through postAny rather than the String-only post.
     */
    fun createVIPPayOrder(payWay: Int, projectid: String, callback: (ApiResponse) -> Unit) =
        postAny("/order/createVIPPayOrder", mapOf(
            "payWay" to payWay,
            "projectid" to projectid
        ), callback)

    private fun postAny(path: String, params: Map<String, Any>, callback: (ApiResponse) -> Unit) {
        // ApiEncOrDec is initialised lazily on the first request, with or without parameters.
        if (!ApiEncOrDec.isReady()) ApiEncOrDec.init()
        val body = ApiEncOrDec.requestJson(params)
        execute(buildRequest(path, requestBody(body)), callback)
    }

    private fun post(path: String, params: Map<String, String>, callback: (ApiResponse) -> Unit) {
        if (!ApiEncOrDec.isReady()) ApiEncOrDec.init()
        // Widens the String map to Map<String, Any> so both senders share the same requestJson
        // call.
        val body = ApiEncOrDec.requestJson(params.mapValues<String, String, Any> { it.value })
        execute(buildRequest(path, requestBody(body)), callback)
    }

    /**
     * Sends an empty JSON body, so these endpoints take no parameters. Their replies are still
     * encrypted, so ApiEncOrDec is initialised for decrypting them.
     */
    private fun postPlain(path: String, callback: (ApiResponse) -> Unit) {
        if (!ApiEncOrDec.isReady()) ApiEncOrDec.init()
        execute(buildRequest(path, "".toRequestBody("application/json; charset=utf-8".toMediaType())), callback)
    }

    private fun buildRequest(path: String, body: RequestBody): Request =
        Request.Builder()
            .url(ApiConfig.BASE_URL + path)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("tk", ApiSession.token)
            .addHeader("ver", BuildConfig.VERSION_NAME)
            .addHeader("osType", "1")
            .addHeader("osModel", Build.MODEL ?: "")
            .addHeader("osVer", Build.VERSION.RELEASE ?: "")
            .addHeader("ipAddr", "")
            .addHeader("language", appLanguage())
            .apply {
                val id = DeviceIdProvider.deviceId(appContext)
                // osId is left out entirely when no device id is available, instead of being sent
                // blank.
                if (id.isNotEmpty()) addHeader("osId", id)
            }
            .build()

    private fun execute(request: Request, callback: (ApiResponse) -> Unit) {
        // Consent is checked before any network work. The refusal is still posted through
        // mainHandler, so callers get every callback on the main thread.
        if (!PrivacyConsentStore.isAgreed(appContext)) {
            mainHandler.post {
                callback(ApiResponse().apply {
                    responseType = ResponseType.ERROR
                    errorMsg = appContext.getString(R.string.privacy_not_agreed)
                })
            }
            return
        }

        executor.execute {
            val result = try {
                // The body is read whatever the HTTP status, so error statuses also reach
                // ApiResponse.parse. use closes the response afterwards.
                client.newCall(request).execute().use { response ->
                    ApiResponse.parse(
                        response.body?.string().orEmpty(),
                        appContext.getString(R.string.network_response_tampered),
                        appContext.getString(R.string.network_response_parse_failed),
                    )
                }
            } catch (e: Exception) {
                // Connection and I/O failures, and any exception thrown while parsing, become a
                // local ERROR response here.
                ApiResponse().apply {
                    responseType = ResponseType.ERROR
                    errorMsg = appContext.getString(R.string.network_request_failed)
                }
            }
            // Success and failure both return through the main looper, so the callback can update
            // UI directly.
            mainHandler.post { callback(result) }
        }
    }

    private fun requestBody(body: Map<String, Any>): RequestBody {
        val json = ApiCrypto.requestBodyToJson(body)
        return json.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    fun init(context: Context) {
        // Keeping only the application context means an Activity passed here is not retained by
        // this singleton.
        appContext = context.applicationContext
    }

    // Any Chinese locale is reported to the server as Simplified Chinese.
    private fun appLanguage(): String {
        // For example, en-US is returned unchanged, while zh-TW becomes zh-Hans.
        val tag = Locale.getDefault().toLanguageTag()
        return when {
            tag.startsWith("zh") -> "zh-Hans"
            else -> tag
        }
    }
}
