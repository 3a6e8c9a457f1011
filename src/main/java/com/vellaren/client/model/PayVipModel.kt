/*
 * Holds one purchasable membership option and builds a list of them from JSON that is either a
 * bare array or an object whose "list" field holds the array. Gson maps each element onto the
 * mutable fields, so keys missing from the JSON keep the defaults shown.
 */
package com.vellaren.client.model

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

class PayVipModel {

    var desc: String = ""
    var flagDesc: String = ""
    var projectName: String = ""
    var projectid: String = ""
    var price: Double = 0.0
    var vipType: Int = 0
    var displayType: Int = 0
    var status: Int = 0
    var defaultSelect: Int = 0
    var subscriptionFlag: String = ""

    /**
     * The US locale keeps the decimal separator a dot with two places, so 12.5 becomes "12.50".
     */
    val priceText: String get() = String.format(Locale.US, "%.2f", price)

    companion object {
        private val gson = Gson()

        fun listFromJson(json: String): List<PayVipModel> {
            return try {
                val jsonArray = when (val parsed = JsonParser.parseString(json)) {
                    is JsonArray -> parsed
                    is JsonObject -> {
                        if (parsed.has("list")) parsed.getAsJsonArray("list") else return emptyList()
                    }
                    else -> return emptyList()
                }
                jsonArray.map { gson.fromJson(it, PayVipModel::class.java) }
            } catch (_: Exception) {
                // Malformed JSON, a "list" that is not an array, or an element Gson cannot map all
                // give an empty list rather than a partial one.
                emptyList()
            }
        }
    }
}
