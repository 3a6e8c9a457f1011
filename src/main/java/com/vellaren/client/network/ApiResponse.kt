/*
 * Builds an ApiResponse from a raw HTTP body. parse reads code and message. Only for code SUCCESS
 * does it resolve dt to plaintext and compare that plaintext's MD5 with m5. Any other code gives
 * API_ERROR, and a blank body or one that is not a JSON object gives ERROR.
 */
package com.vellaren.client.network

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/** 解析响应并校验 MD5（m5），必要时解密得到明文 JSON。 */
class ApiResponse {
    var responseType: ResponseType = ResponseType.ERROR
    var json: String = ""
    var errorMsg: String = ""
    var errorCode: String = ""

    companion object {
        /**
         * @param body           HTTP 响应体（{"code","message","dt","m5"}）
         * @param tamperedMsg    m5 校验失败时的错误信息
         * @param parseFailedMsg body 为空 / 非 JSON 时的错误信息
         */
        fun parse(body: String, tamperedMsg: String, parseFailedMsg: String): ApiResponse {
            val apiResponse = ApiResponse()

            if (body.isBlank()) {
                apiResponse.errorMsg = parseFailedMsg
                apiResponse.responseType = ResponseType.ERROR
                return apiResponse
            }

            try {
                // 标准 JSON 响应：{"code": "SUCCESS"/"DIA005", "message": "", "dt": "..."(AES/或 app_id 透传), "m5": "..."}
                val json = JsonParser.parseString(body).asJsonObject
                val code = json.get("code").jsonString()
                apiResponse.errorMsg = json.get("message").jsonString()
                apiResponse.errorCode = code

                // message was stored before this branch, so on success or a non-success code the
                // server's text stays in errorMsg. The failure paths below overwrite it.
                if (code == "SUCCESS") {
                    val plain = resolvePlain(json.get("dt"))
                    val m5 = json.get("m5").jsonString()

                    when {
                        plain.isEmpty() -> {
                            apiResponse.responseType = ResponseType.API_ERROR
                            apiResponse.errorMsg = parseFailedMsg
                        }
                        // An empty or missing m5 skips the check. Otherwise the lowercase MD5 of
                        // the plaintext must equal m5 exactly.
                        m5.isNotEmpty() && ApiCrypto.md5(plain) != m5 -> {
                            apiResponse.responseType = ResponseType.API_ERROR
                            apiResponse.errorMsg = tamperedMsg
                        }
                        else -> {
                            apiResponse.responseType = ResponseType.API_SUCCESS
                            apiResponse.json = plain
                        }
                    }
                } else {
                    // This code also clears the stored session token.
                    if (code == "DIA005") ApiSession.token = ""
                    apiResponse.responseType = ResponseType.API_ERROR
                }
            } catch (e: Exception) {
                apiResponse.errorMsg = parseFailedMsg
                apiResponse.responseType = ResponseType.ERROR
            }

            return apiResponse
        }

        /**
         * Missing, null, object and array elements become an empty string instead of throwing.
         */
        private fun JsonElement?.jsonString(): String {
            if (this == null || isJsonNull || !isJsonPrimitive) return ""
            return asString
        }

        /**
         * A dt object is re-serialised, and a string starting with app_id= or { passes through.
         * Any other string is AES-decrypted from hex. If that decryption fails, the result is an
         * empty string, and parse reports parseFailedMsg.
         */
        private fun resolvePlain(dtEl: JsonElement?): String {
            if (dtEl == null || dtEl.isJsonNull) return ""
            if (dtEl.isJsonObject) return dtEl.toString()

            val raw = dtEl.asString.trim()
            if (raw.isEmpty()) return ""
            if (raw.startsWith("app_id=") || raw.startsWith("{")) return raw

            return ApiEncOrDec.cbcDecrypt(raw)
        }
    }
}
