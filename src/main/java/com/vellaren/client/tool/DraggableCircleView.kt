/*
 * A floating round button that can be tapped or dragged within its parent, and snaps to the nearer
 * side edge on release. onTouchEvent records the start point on down and turns the gesture into a
 * drag once movement passes the touch slop. While dragging it moves the view clamped to the
 * parent. On release it either animates to an edge or fires onTap. The resting center is kept in
 * companion fields shared by every instance, so restorePositionIfNeeded can place a newly laid-out
 * ball where the last one settled.
 */
package com.vellaren.client.tool

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

import com.vellaren.client.R

import kotlin.math.absoluteValue

class DraggableCircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * The distance a finger may move before the touch counts as a drag rather than a tap.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Raw screen coordinates are used because event.x and event.y are relative to this view, which
     * moves during the drag.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * The view's position at down. Each move sets the position to this plus the raw finger delta,
     * so the grab offset stays fixed.
     */
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    var onTap: (() -> Unit)? = null

    init {
        background = context.getDrawable(R.drawable.bg_customer_service_ball)
        elevation = UiUtil.px(context, 4f)
        // The outline follows the background drawable, so both the elevation shadow and the
        // clipping take its shape.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        LayoutInflater.from(context).inflate(R.layout.view_customer_service_ball_content, this, true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a View parent there are no bounds to clamp to, so default handling applies.
        val parentView = parent as? View ?: return super.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                downX = x
                downY = y
                dragging = false
                // Returning true on down claims the gesture, so the later move and up events
                // arrive here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                if (!dragging && (dx.absoluteValue > touchSlop || dy.absoluteValue > touchSlop)) {
                    dragging = true
                    // Stops ancestors, such as a scrolling container, from taking the gesture once
                    // a drag starts.
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    // For example, downX 20 and dx 100 in a 400 px parent with an 80 px view give
                    // 120, within the 0 to 320 range.
                    val nextX = (downX + dx).coerceIn(0f, (parentView.width - width).toFloat())
                    val nextY = (downY + dy).coerceIn(0f, (parentView.height - height).toFloat())
                    x = nextX
                    y = nextY
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    snapToEdge(parentView)
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // A cancelled gesture is no tap.
                    onTap?.invoke()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun restorePositionIfNeeded() {
        val centerX = lastCenterX ?: return
        val centerY = lastCenterY ?: return
        val parentView = parent as? View ?: return
        // Skipped until layout, while the widths are still zero.
        if (parentView.width == 0 || width == 0) return

        // The center is stored rather than the top-left, so the ball returns to the same spot even
        // if its size changed. Clamped to the parent, which may have shrunk since it was saved.
        x = (centerX - width / 2f).coerceIn(0f, (parentView.width - width).toFloat())
        y = (centerY - height / 2f).coerceIn(0f, (parentView.height - height).toFloat())
    }

    private fun snapToEdge(parentView: View) {
        val margin = UiUtil.px(context, 10f)
        val ballCenterX = x + width / 2f
        val ballCenterY = y + height / 2f
        // A center left of the parent's middle snaps left, otherwise right. With a 400 px parent,
        // an 80 px view and a 20 px margin, center 150 gives x 20 and center 250 gives x 300.
        val targetX = if (ballCenterX < parentView.width / 2f) {
            margin
        } else {
            parentView.width - width - margin
        }
        // This works out to the current y clamped to the parent, so only the horizontal position
        // snaps.
        val targetY = (ballCenterY - height / 2f).coerceIn(
            0f,
            (parentView.height - height).toFloat()
        )

        animate()
            .x(targetX)
            .y(targetY)
            .setDuration(300L)
            .withEndAction {
                // Saved only when the animation ends normally. A cancelled animation leaves the
                // previous center in place.
                lastCenterX = targetX + width / 2f
                lastCenterY = targetY + height / 2f
            }
            .start()
    }

    companion object {
        /**
         * Companion fields, so every instance shares them and they last only as long as the
         * process.
         */
        var lastCenterX: Float? = null
        var lastCenterY: Float? = null
    }
}
