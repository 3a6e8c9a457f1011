/*
 * Converts design sizes to pixels: each value is first scaled by GlobalSetting.floatW, then
 * multiplied by the display density.
 */
package com.vellaren.client.tool

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import kotlin.math.roundToInt

object UiUtil {
    fun dp(context: Context, dp: Float): Int {
        val scaled = GlobalSetting.floatW(dp)
        // Rounds to the nearest whole pixel, while px keeps the fraction.
        return (scaled * context.resources.displayMetrics.density).roundToInt()
    }

    fun px(context: Context, dp: Float): Float {
        val scaled = GlobalSetting.floatW(dp)
        return scaled * context.resources.displayMetrics.density
    }
}

/** Текст с размером кегля в sp из макета. */
fun TextView.setTextSizeW(designSp: Float) {
    // Passing pixels rather than sp means the user's font scale is not applied on top.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtil.px(context, designSp))
}
