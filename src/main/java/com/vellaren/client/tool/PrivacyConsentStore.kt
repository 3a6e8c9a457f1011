/*
 * Stores the consent flag in a private SharedPreferences file via the application context. The
 * flag defaults to false and this object only ever sets it to true.
 */
package com.vellaren.client.tool

import android.content.Context

object PrivacyConsentStore {

    private const val PREFS = "privacy_consent"
    private const val KEY_AGREED = "agreed"

    fun isAgreed(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AGREED, false)

    fun setAgreed(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AGREED, true)
            .apply()
    }
}
