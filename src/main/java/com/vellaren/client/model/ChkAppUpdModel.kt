/*
 * Holds a version-check response parsed from JSON with Gson; fromJson returns a default instance
 * (updFlg 1, empty strings) when parsing yields null or throws.
 */
package com.vellaren.client.model

import com.google.gson.Gson

/**
 * 版本检查响应模型
 */
class ChkAppUpdModel {
    var appVer   : String = ""    // 最新版本号
    var updFlg   : Int    = 1     // 更新标志
    var updUrl   : String = ""    // 更新包下载地址
    var verExplain: String = ""   // 更新说明

    companion object {
        private val gson = Gson()
        fun fromJson(json: String): ChkAppUpdModel {
            return try { gson.fromJson(json, ChkAppUpdModel::class.java) ?: ChkAppUpdModel() }
            catch (e: Exception) { ChkAppUpdModel() }
        }
    }
}
