/*
 * Holds the session AES key and IV and wraps ApiCrypto to encrypt requests and decrypt response
 * data with them. init must run before any encipher or decrypt call, and isReady reports whether
 * both values were recovered.
 */
package com.vellaren.client.network

import android.util.Log

object ApiEncOrDec {

    private const val TAG = "ApiEncOrDec"

    private var key = ""
    private var iv = ""

    /**
     * key / iv 由 RSA 解密 secret_key / salt_key 得到（结果为 Base64 文本）。
     */
    fun init() {
        // Both values are the Base64 text from rsaDecrypt, or empty if recovery failed.
        key = ApiCrypto.rsaDecrypt(ApiConfig.API_SECRET_KEY, ApiConfig.API_PUBLIC_KEY, "secretKey")
        iv = ApiCrypto.rsaDecrypt(ApiConfig.API_SALT_KEY, ApiConfig.API_PUBLIC_KEY, "saltKey")
        Log.d(TAG, "key len=${key.length}")
        Log.d(TAG, "iv len=${iv.length}")
        Log.d(TAG, "isReady=${isReady()}")
    }

    /**
     * 解密就绪：key / iv 均已成功解出（均非空）。
     */
    fun isReady(): Boolean = key.isNotEmpty() && iv.isNotEmpty()

    // ---- CBC 加密请求 ----

    fun requestJson(params: Map<String, Any>): Map<String, Any> {
        // The same JSON string is encrypted into dt and hashed into m5, so m5 is the digest of the
        // plaintext, not of the cipher text.
        val json = ApiCrypto.mapToJson(LinkedHashMap(params))
        return linkedMapOf(
            "dt" to cbcEncipher(json),
            "m5" to ApiCrypto.md5(json),
        )
    }

    fun cbcEncipher(text: String): String = ApiCrypto.aesEncrypt(text, key, iv)

    fun cbcDecrypt(text: String): String = ApiCrypto.aesDecrypt(text, key, iv)
}
