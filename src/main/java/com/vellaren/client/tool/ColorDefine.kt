package com.vellaren.client.tool

import android.graphics.Color

object ColorDefine {

    /**
     * "#RRGGBB" to a colour int; alpha 0..1 sets the alpha channel, e.g. ("#000000", 0.35f) gives
     * 0x59000000.
     */
    fun hex(hex: String, alpha: Float = 1f): Int {
        val rgb = Color.parseColor(hex) and 0xFFFFFF
        val a = Math.round(alpha * 255f)
        return (a shl 24) or rgb
    }
}
