/*
 * Opens the customer-service link, preferring WeChat when it is installed. open pins the VIEW
 * intent to WeChat only if that package has a launch intent. If the pinned launch finds no
 * activity, it retries with an unpinned intent that any app able to view the link can handle.
 */
package com.vellaren.client.tool

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object CustomerServiceOpener {

    private const val WECHAT_PACKAGE = "com.tencent.mm"

    fun open(context: Context) {
        val uri = Uri.parse("https://work.weixin.qq.com/kfid/KF_ID_PLACEHOLDER")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (isWeChatInstalled(context)) {
            intent.setPackage(WECHAT_PACKAGE)
        }
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // This second call has no catch, so if no app can view the link the exception reaches
            // the caller.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun isWeChatInstalled(context: Context): Boolean {
        // True only when the package exposes a launchable activity.
        return context.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE) != null
    }
}
