/*
 * Holds the application context given to attach and derives screen measures from it: width in dp,
 * whether the screen is large, and a scale against a 375 dp design width. Before attach, app
 * throws, while screenWidth reports 375 and isPad reports false.
 */
package com.vellaren.client.tool

import android.content.Context
import android.content.res.Configuration

object GlobalSetting {
    private var appContext: Context? = null

    fun attach(context: Context) {
        // Only the application context is kept, so no Activity is held.
        appContext = context.applicationContext
    }

    val app: Context
        get() = appContext ?: error("GlobalSetting not attached")

    val screenWidth: Float
        get() {
            val ctx = appContext ?: return 375f
            val metrics = ctx.resources.displayMetrics
            val dp = ctx.resources.configuration.screenWidthDp
            // Example: when screenWidthDp is 0, 1080 px at density 2.75 gives about 392.7.
            return if (dp > 0) dp.toFloat() else metrics.widthPixels / metrics.density
        }

    val isPad: Boolean
        get() {
            val ctx = appContext ?: return false
            return (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
        }

    private val screenCoeff: Float get() = screenWidth / 375f

    /**
     * Example: on a 750 dp phone, 200 becomes 400; large screens get x unchanged.
     */
    fun floatW(x: Float): Float = if (!isPad) x * screenCoeff else x
}
