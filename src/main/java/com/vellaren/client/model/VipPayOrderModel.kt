package com.vellaren.client.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * createVIPPayOrder 响应模型。
 *
 * A WeChat order arrives as a JSON object with the PayReq fields; an Alipay order arrives either
 * as {"orderString": "..."} or as the bare order string (it starts with "app_id=").
 */
class VipPayOrderModel {
    var appId: String = ""
    var partnerId: String = ""
    var prepayId: String = ""
    var packageValue: String = ""
    var nonceStr: String = ""
    var timeStamp: String = ""
    var sign: String = ""
    var orderString: String = ""

    val isAlipayReady: Boolean
        get() = orderString.isNotBlank()

    fun isWeChatReady(): Boolean =
        partnerId.isNotBlank() && prepayId.isNotBlank() && nonceStr.isNotBlank() &&
            timeStamp.isNotBlank() && sign.isNotBlank()

    companion object {
        fun fromJson(json: String): VipPayOrderModel {
            val text = json.trim()
            if (text.startsWith("app_id=")) {
                return VipPayOrderModel().apply { orderString = text }
            }
            return try {
                val root = JsonParser.parseString(text).asJsonObject
                VipPayOrderModel().apply {
                    appId = root.text("appId")
                    partnerId = root.text("partnerId")
                    prepayId = root.text("prepayId")
                    packageValue = root.text("packageValue")
                    nonceStr = root.text("nonceStr")
                    timeStamp = root.text("timeStamp")
                    sign = root.text("sign")
                    orderString = root.text("orderString")
                }
            } catch (_: Exception) {
                // Empty or malformed JSON gives an order that is ready for neither way.
                VipPayOrderModel()
            }
        }

        private fun JsonObject.text(key: String): String {
            val el = get(key) ?: return ""
            return if (el.isJsonPrimitive) el.asString else ""
        }
    }
}
