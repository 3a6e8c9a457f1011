/*
 * Draws and caches placeholder cover bitmaps for archive-style comic files: a tinted rounded card
 * with a folded top-right corner and the format label in the bottom-right. badgeImage first checks
 * ComicFileSupport.usesArchiveBadge, then formatBadgeImage derives the label and looks it up in an
 * LRU cache, drawing only on a miss. Because the cache key is the label, "a.cbz" and "b.CBZ" share
 * one bitmap.
 */
package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache

object ComicArchiveFormatCover {
    val backgroundColor = ColorDefine.hex("#E8E5F8")
    private val foldColor = ColorDefine.hex("#D5CFF0")
    private val textColor = ColorDefine.hex("#D4CDE6")

    /**
     * Holds at most 32 bitmaps, since LruCache counts entries when sizeOf is not overridden. Keyed
     * by label, not by file name.
     */
    private val cache = LruCache<String, Bitmap>(32)

    fun badgeImage(fileName: String): Bitmap? {
        if (!ComicFileSupport.usesArchiveBadge(fileName)) return null
        return formatBadgeImage(fileName)
    }

    fun formatBadgeImage(fileName: String): Bitmap? {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // A name with no dot, or one ending in a dot, gives an empty extension and no badge.
        if (ext.isEmpty()) return null

        val label = ComicFileSupport.badgeLabel(fileName)
        cache.get(label)?.let { return it }

        val image = drawBadge(label) ?: return null
        cache.put(label, image)
        return image
    }

    private fun drawBadge(label: String): Bitmap? {
        val context = GlobalSetting.app
        val width = UiUtil.dp(context, 150f)
        // Height is width times 1.42, truncated, so a width of 300 px gives 426 px.
        val height = (width * 1.42f).toInt()
        val cornerRadius = UiUtil.dp(context, 18f).toFloat()
        val foldSize = UiUtil.dp(context, 45f).toFloat()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Background
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
        }
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, backgroundPaint)

        // Top right corner fold
        val foldPath = Path().apply {
            // A right triangle with foldSize along the top and right edges, painted over the
            // card's rounded corner.
            moveTo(width - foldSize, 0f)
            lineTo(width.toFloat(), 0f)
            lineTo(width.toFloat(), foldSize)
            close()
        }
        val foldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = foldColor
        }
        canvas.drawPath(foldPath, foldPaint)

        // Draw text
        val textSize = UiUtil.px(context, 35f)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = textPaint.measureText(label)
        val marginRight = UiUtil.dp(context, 12f).toFloat()

        // The text's right edge sits marginRight inside the card. Its baseline sits marginRight
        // above the bottom, so descenders can reach below that line.
        canvas.drawText(
            label,
            width.toFloat() - textWidth - marginRight,
            height.toFloat() - marginRight,
            textPaint
        )

        return bitmap
    }
}
