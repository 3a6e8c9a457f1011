/*
 * Builds an account record from a JSON object and turns its membership end time into display text.
 * fromJson reads each field leniently, filling missing ones with empty strings or zero, and
 * returns a default record if parsing fails. memberExpireText needs a Context for string resources
 * and formats vipEndTime through the companion's helper.
 */
package com.vellaren.client.model

import android.content.Context
import com.google.gson.JsonParser
import com.vellaren.client.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConsumerInfoModel {
    var consumerId: Int = 0
    var vipType: Int = 0
    var accountNum: String = ""
    var bindAccount: String = ""
    var vipEndTime: String = ""
    var userUuid: String = ""
    var vipFlag: String = ""
    var vipTypeStr: String = ""
    var newConsumerFlag: String = ""
    /**
     * Stays 60 when the JSON lacks the key, and fromJson clamps negative values to 0.
     */
    var dailyFreeMinutes: Int = 60

    /**
     * Only Y, in either case, counts as VIP, so empty or other flags do not.
     */
    val isVip: Boolean
        get() = vipFlag.equals("Y", ignoreCase = true)

    fun memberExpireText(context: Context): String {
        // An empty end time shows the open-now prompt instead of a date.
        if (vipEndTime.isEmpty()) {
            return context.getString(R.string.member_open_now)
        }
        val name = vipTypeStr.ifEmpty { context.getString(R.string.member_default_name) }
        return context.getString(R.string.member_expire_format, name, formatVipEndTime(vipEndTime))
    }

    companion object {
        private val vipDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        private fun formatVipEndTime(raw: String): String {
            val s = raw.trim()
            if (s.isEmpty()) return ""
            // A dashed string is taken as already formatted and cut to its first 10 characters,
            // the length of yyyy-MM-dd.
            if (s.contains("-")) {
                return s.take(10)
            }
            // Text that has no dashes and is not a number is returned unchanged.
            val num = s.toLongOrNull() ?: return s
            // Values below 10^12 are treated as seconds, otherwise milliseconds
            val millis = if (num < 1_000_000_000_000L) num * 1000 else num
            // For example, 1700000000 counts as seconds and becomes 1700000000000 ms before
            // formatting.
            return vipDateFormatter.format(Date(millis))
        }

        fun fromJson(json: String): ConsumerInfoModel {
            return try {
                val root = JsonParser.parseString(json).asJsonObject
                ConsumerInfoModel().apply {
                    accountNum = root.get("accountNum")?.asString.orEmpty()
                    bindAccount = root.get("bindAccount")?.asString.orEmpty()
                    consumerId = root.get("consumerId")?.asInt ?: 0
                    vipEndTime = root.get("vipEndTime")?.asString.orEmpty()
                    userUuid = root.get("userUuid")?.asString.orEmpty()
                    vipFlag = root.get("vipFlag")?.asString.orEmpty()
                    vipType = root.get("vipType")?.asInt ?: 0
                    vipTypeStr = root.get("vipTypeStr")?.asString.orEmpty()
                    newConsumerFlag = root.get("newConsumerFlag")?.asString.orEmpty()
                    // The has() check keeps 60 for a missing key, and a present value of -5
                    // becomes 0.
                    dailyFreeMinutes = if (root.has("dailyFreeMinutes")) {
                        (root.get("dailyFreeMinutes")?.asInt ?: 60).coerceAtLeast(0)
                    } else {
                        60
                    }
                }
            } catch (_: Exception) {
                // Any parse or type error, such as JSON that is not an object, yields all
                // defaults, including 60 free minutes.
                ConsumerInfoModel()
            }
        }
    }
}
