/*
 * Draws a rounded rectangle filled with a two-colour diagonal linear gradient, rebuilding the
 * shader and path from the current bounds on every draw; alpha and colour filter are passed
 * straight to the shared paint.
 */
package com.vellaren.client.ui.settings

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** 会员卡背景：与可见折点（约 70%）同色渐变，无中间过渡色 */
class MemberCardGradientDrawable(
    private val cornerRadius: Float,
    private val endLocation: Float = 0.7f
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        if (w <= 0f || h <= 0f) return
        // Clamping keeps the middle stop strictly between the 0 and 1 stops, so the three
        // positions stay increasing.
        val end = endLocation.coerceIn(0.01f, 0.99f)
        val sky = Color.parseColor("#91EFF9")
        val lavender = Color.parseColor("#E2BEFE")
        // The first colour stays solid from the top-left corner up to the end fraction, then
        // blends into the second by the bottom-right corner; with end 0.7, the blend covers only
        // the last 30% of the diagonal.
        paint.shader = LinearGradient(
            0f,
            0f,
            w,
            h,
            intArrayOf(sky, sky, lavender),
            floatArrayOf(0f, end, 1f),
            Shader.TileMode.CLAMP
        )
        rect.set(bounds)
        path.reset()
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
