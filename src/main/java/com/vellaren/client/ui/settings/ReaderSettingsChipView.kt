/*
 * Text chip used in the reader settings rows. Setting chipSelected swaps its background drawable
 * and text colour, and adds a short shrink-and-return pulse when the change happens after
 * construction. Disabling the chip dims it, and pressing it scales it down.
 */
package com.vellaren.client.ui.settings

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.vellaren.client.R
import com.vellaren.client.tool.setTextSizeW

class ReaderSettingsChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    var chipSelected: Boolean = false
        set(value) {
            // Assigning the same value does nothing, so reloadState can set every chip on each
            // refresh and only the chips that changed will pulse.
            if (field == value) return
            field = value
            applyStyle(animated = true)
        }

    init {
        gravity = Gravity.CENTER
        setTextSizeW(13f)
        setPadding(dp(4), 0, dp(4), 0)
        applyStyle(animated = false)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.38f
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Disabled chips skip the press scale, so they do not look as if they react to touch.
        if (!isEnabled) return
        animate()
            .scaleX(if (pressed) 0.96f else 1f)
            .scaleY(if (pressed) 0.96f else 1f)
            .setDuration(120)
            .start()
    }

    fun applyStyle(animated: Boolean) {
        background = ContextCompat.getDrawable(
            context,
            if (chipSelected) R.drawable.bg_reader_chip_selected else R.drawable.bg_reader_chip_normal
        )
        setTextColor(if (chipSelected) Color.WHITE else Color.parseColor("#333333"))
        if (!animated) return
        // Scales to 0.97 over 90 ms, then back to 1 over 130 ms once the first animation ends.
        animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).withEndAction {
            animate().scaleX(1f).scaleY(1f).setDuration(130).start()
        }.start()
    }

    fun performSelectFeedback() {
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()
}
