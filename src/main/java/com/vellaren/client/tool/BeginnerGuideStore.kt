package com.vellaren.client.tool

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vellaren.client.ui.main.BeginnerGuideActivity

/**
 * Remembers whether the beginner guide has been seen; until then it is shown after a successful
 * member-info fetch.
 */
object BeginnerGuideStore {
    private const val PREFS = "beginner_guide"
    private const val KEY_OPENED = "opened"

    private fun isOpened(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_OPENED, false)

    fun markOpened(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_OPENED, true)
            .apply()
    }

    fun tryPresentIfNeeded(activity: Activity) {
        if (isOpened(activity)) return
        // A screen that is closing can't start the guide on top of itself.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.startActivity(Intent(activity, BeginnerGuideActivity::class.java))
    }
}
