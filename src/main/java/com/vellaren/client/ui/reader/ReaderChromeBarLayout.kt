package com.vellaren.client.ui.reader

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * Reader chrome bar that ignores touches while disabled or almost fully transparent.
 */
internal open class ReaderChromeBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Below 5% alpha the bar counts as hidden. Returning false leaves the touch for views
        // beneath, so a faded bar blocks nothing.
        if (!isEnabled || alpha < 0.05f) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }
}
