/*
 * Both entry points return early until PrivacyConsentStore reports agreement, so nothing starts
 * before the user consents.
 */
package com.vellaren.client.tool

import android.app.Activity
import android.content.Context

/**
 * 隐私同意后才初始化 SDK，并检查版本。
 */
object AppBootstrap {
    private var wechatInited = false

    fun startAfterConsent(context: Context) {
        if (!PrivacyConsentStore.isAgreed(context)) return
        if (wechatInited) return
        // The flag is set before init runs, so if init throws, later calls will not retry it.
        wechatInited = true
        WeChatPayManager.init(context.applicationContext)
    }

    fun checkOnLaunch(activity: Activity) {
        if (!PrivacyConsentStore.isAgreed(activity)) return
        AppVersionChecker.checkOnLaunch(activity)
    }
}
