package com.vellaren.client.tool

import android.content.Context
import kotlin.math.roundToInt

/**
 * Both scale design units by GlobalSetting.floatW, then by density; dp rounds to whole pixels, px
 * does not.
 */
object UiUtil {
    fun dp(context: Context, dp: Float): Int {
        val scaled = GlobalSetting.floatW(dp)
        return (scaled * context.resources.displayMetrics.density).roundToInt()
    }

    fun px(context: Context, dp: Float): Float {
        val scaled = GlobalSetting.floatW(dp)
        return scaled * context.resources.displayMetrics.density
    }
}
