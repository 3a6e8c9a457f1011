/*
 * Draws a fixed-size circular indicator: a translucent dark disc, a full faint ring, a clockwise
 * progress arc starting at 12 o'clock, and a centered cross glyph. Callers drive it by setting
 * progress, which is clamped to 0..1 and triggers a redraw. The view starts fully transparent, so
 * it stays invisible until its alpha is raised.
 */
package com.vellaren.client.ui.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.UiUtil

/**
 * 下拉退出阅读页的进度指示：半透黑色圆 + 半透白底环 + 进度弧 + 中心白色 "✕"。
 * 进度 0~1 对应整个环被填满一周。
 *
 * 不可点击。
 */
class ReaderPullDismissView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = context.resources.displayMetrics.density
    /**
     * 52dp rounded to the nearest pixel, e.g. density 3 gives 156px; onMeasure always reports this
     * size whatever the parent's specs are.
     */
    private val sizePx = (52 * density + 0.5f).toInt()
    private val lineW = 3f * density

    // 半透黑背景
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x73_00_00_00.toInt()
    }
    // 底环：半透白，让圆圈"成形"而不抢眼
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = lineW
        color = 0x40_FF_FF_FF.toInt()
    }
    // 进度弧：#5FBBA7 + 圆头，看得清填充幅度
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = lineW
        strokeCap = Paint.Cap.ROUND
        color = ColorDefine.hex("#5FBBA7")
    }
    // 中心 "✕"：纯白
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF_FF_FF_FF.toInt()
        textSize = UiUtil.px(context, 15f)
        textAlign = Paint.Align.CENTER
    }
    private val arcRect = RectF()
    var progress: Float = 0f
        set(value) {
            // Out-of-range values are clamped, e.g. 1.4 draws a full ring and -0.2 draws no arc;
            // the sweep is 360 times this value, so 0.25 fills a quarter.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    init {
        alpha = 0f
        isClickable = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(sizePx, sizePx)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Radius follows the smaller side, so the disc stays round even if layout gives a
        // non-square size.
        val r = minOf(width, height) / 2f

        canvas.drawCircle(cx, cy, r, bgPaint)

        // 进度环半径留一半描边, 否则会切到边
        val arcR = r - lineW / 2f
        arcRect.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR)
        // 底环（满圈）
        canvas.drawArc(arcRect, -90f, 360f, false, trackPaint)
        // 填充弧
        canvas.drawArc(arcRect, -90f, 360f * progress, false, progressPaint)

        // 中心 "✕"
        val baseline = cy - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
        // The baseline is shifted by half of ascent plus descent (ascent is negative), so the
        // glyph's vertical middle, not its baseline, lands on cy.
        canvas.drawText("\u2715", cx, baseline, textPaint)
    }
}
