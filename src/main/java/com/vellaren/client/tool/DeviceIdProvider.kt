/*
 * Supplies a stable device id, and only after privacy consent. Lookup goes from the in-memory
 * cache to the id saved in preferences, then to ANDROID_ID, and last to a random UUID kept under
 * its own key. Once an id is written, later calls return it across launches.
 */
package com.vellaren.client.tool

import android.content.Context
import android.provider.Settings

import java.util.UUID

object DeviceIdProvider {
    private const val PREFS = "device_id_prefs"
    private const val KEY_ID = "os_id"
    private const val KEY_FALLBACK = "fallback_id"
    private const val INVALID_ANDROID_ID = "9774d56d682e549c"
    /**
     * Volatile makes a value written on one thread visible on others. Two threads can still both
     * compute and store an id at the same time.
     */
    @Volatile
    private var cached: String? = null

    fun deviceId(context: Context): String {
        // Without consent it returns an empty string and reads or writes nothing.
        if (!PrivacyConsentStore.isAgreed(context)) return ""
        cached?.let { if (it.isNotEmpty()) return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_ID, null)?.takeIf { it.isNotBlank() }
        if (stored != null) {
            cached = stored
            return stored
        }
        var id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Use a stored random id when ANDROID_ID is missing or invalid
        if (id.isNullOrBlank() || id == INVALID_ANDROID_ID) {
            id = prefs.getString(KEY_FALLBACK, null)?.takeIf { it.isNotBlank() }
            if (id == null) {
                id = UUID.randomUUID().toString()
                // apply() writes in the background, and the new id is returned without waiting.
                prefs.edit().putString(KEY_FALLBACK, id).apply()
            }
        }
        // Saves whichever id was chosen, so later calls stop at the stored-id step.
        prefs.edit().putString(KEY_ID, id).apply()
        cached = id
        return id
    }
}
