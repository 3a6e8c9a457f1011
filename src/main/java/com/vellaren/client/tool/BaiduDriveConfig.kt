package com.vellaren.client.tool

/**
 * The app's Baidu client id (API key) and secret are not in the code, so a real install reports
 * remote_baidu_not_configured. The system properties vellaren.baidu.clientId / clientSecret /
 * oauthBase / apiBase supply them and point the hosts at a stand-in on this machine; without
 * them the hosts are Baidu's own.
 */
object BaiduDriveConfig {
    val clientId: String get() = System.getProperty("vellaren.baidu.clientId").orEmpty()
    val clientSecret: String get() = System.getProperty("vellaren.baidu.clientSecret").orEmpty()
    val oauthBaseURL: String
        get() = (System.getProperty("vellaren.baidu.oauthBase") ?: "https://openapi.baidu.com").trimEnd('/')
    val apiBaseURL: String
        get() = (System.getProperty("vellaren.baidu.apiBase") ?: "https://pan.baidu.com").trimEnd('/')
    const val redirectURI = "vellaren://baidu/callback"
    const val scope = "basic,netdisk"
    const val scheme = "vellarenbaidu"
}
