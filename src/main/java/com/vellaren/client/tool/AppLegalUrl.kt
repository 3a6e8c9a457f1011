/*
 * Each agreement URL is a compile-time constant joining BASE with a page name; the customer
 * service link uses a separate host.
 */
package com.vellaren.client.tool

/**
 * 法律协议 H5 地址。
 */
object AppLegalUrl {
    private const val BASE = "https://legal-host.example/legal"

    const val userAgreement = "$BASE/user-agreement.html"
    const val privacy = "$BASE/privacy-policy.html"
    const val vipUse = "$BASE/vip-use-agreement.html"
    const val vipService = "$BASE/vip-service-agreement.html"
    const val autoRenewal = "$BASE/auto-renewal.html"

    const val customerServiceWeChat = "https://work.weixin.qq.com/kfid/YOUR_KFID"
}
