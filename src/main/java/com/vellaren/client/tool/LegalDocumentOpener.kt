/*
 * Opens each legal page at its fixed web address through an ACTION_VIEW intent, so whichever app
 * handles web links shows it.
 */
package com.vellaren.client.tool

import android.content.Context
import android.content.Intent
import android.net.Uri

object LegalDocumentOpener {
    fun openPrivacy(context: Context) = open(context, "https://app.example/legal/privacy-policy.html")
    fun openUserAgreement(context: Context) = open(context, "https://app.example/legal/user-agreement.html")
    fun openVipService(context: Context) = open(context, "https://app.example/legal/vip-service-agreement.html")
    fun openVipUse(context: Context) = open(context, "https://app.example/legal/vip-use-agreement.html")
    fun openAutoRenewal(context: Context) = open(context, "https://app.example/legal/auto-renewal.html")

    private fun open(context: Context, url: String) {
        // If no installed app handles the intent, startActivity throws ActivityNotFoundException,
        // which reaches the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
