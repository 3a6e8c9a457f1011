/*
 * Shows one drawable, taken from the launching Intent, full-screen in a ZoomableImageView over a
 * dark background. A single tap closes the screen with a fade. A vertical pull moves the image and
 * lightens the background. On release, the image either flies off and the screen finishes, or it
 * animates back into place. Once the fly-off starts, the dismissing flag blocks later pull updates
 * and repeated dismissals. Callers build the launch Intent with the companion intent().
 */
package com.vellaren.client.ui.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.vellaren.client.R
import com.vellaren.client.ui.widget.ZoomableImageView
import kotlin.math.roundToInt

class ImagePreviewActivity : AppCompatActivity() {

    private lateinit var root: View
    private lateinit var zoomImage: ZoomableImageView

    /**
     * Last alpha written to the root background; setBgAlpha compares against it to skip writes
     * that would not change anything.
     */
    private var bgAlpha = MAX_DIM_ALPHA
    private var dismissing = false

    /**
     * 100 dp converted to pixels, computed on first use; for example 200 px at density 2.
     */
    private val dismissThreshold by lazy { resources.displayMetrics.density * 100f }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        root = findViewById(R.id.previewRoot)
        zoomImage = findViewById(R.id.zoomImage)

        // A value of 0 means the extra is missing, and the image view is left empty.
        val resId = intent.getIntExtra(EXTRA_RES_ID, 0)
        if (resId != 0) zoomImage.setImageResource(resId)

        zoomImage.setOnSingleTap { dismissWithFade() }

        zoomImage.setOnPullMove(::applyPullOffset)
        zoomImage.setOnPullEnd(::onPullReleased)

        setBgAlpha(MAX_DIM_ALPHA)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setBgAlpha(alpha: Int) {
        val newAlpha = alpha.coerceIn(0, 0xFF)
        if (bgAlpha == newAlpha) return
        bgAlpha = newAlpha
        root.setBackgroundColor(Color.argb(bgAlpha, 0, 0, 0))
    }

    /**
     * For example, at density 2 the range is 400 px, so dy 200 gives progress 0.5 and alpha 234 ×
     * 0.7 ≈ 164. Upward pulls (negative dy) push the alpha above 234, and setBgAlpha caps it at
     * 255.
     */
    private fun applyPullOffset(dy: Float) {
        if (dismissing) return
        zoomImage.pullOffsetY = dy
        val progress = (dy / (dismissThreshold * DISMISS_GESTURE_RANGE_MULTIPLIER))
            .coerceAtMost(DISMISS_PROGRESS_MAX)
        setBgAlpha((MAX_DIM_ALPHA * (1f - progress * MAX_BG_FADE)).roundToInt())
    }

    private fun onPullReleased(totalDy: Float, velocityY: Float) {
        if (dismissing) return
        // Only downward movement counts, either past 100 dp of distance or with a fling faster
        // than 900 in the units reported by ZoomableImageView.
        if (totalDy > dismissThreshold || velocityY > DISMISS_VELOCITY_Y) {
            dismissWithPullAnimation()
        } else {
            snapBack()
        }
    }

    private fun dismissWithFade() {
        if (dismissing) return
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun dismissWithPullAnimation() {
        if (dismissing) return
        // Set before the animation starts so that taps and pull events arriving during the fly-off
        // are ignored.
        dismissing = true

        val startOffset = zoomImage.pullOffsetY
        // Slightly more than the root's height, so the image ends beyond the screen edge.
        val endOffset = root.height.toFloat() * DISMISS_FLY_OFF_FACTOR
        val startAlpha = bgAlpha

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 280L
            interpolator = DecelerateInterpolator(DISMISS_FLY_OFF_INTERP_FACTOR)
            addUpdateListener {
                val f = it.animatedFraction
                zoomImage.pullOffsetY = startOffset + (endOffset - startOffset) * f
                setBgAlpha((startAlpha * (1f - f)).roundToInt())
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    finish()
                    // The view animation has already hidden the content, so the window transition
                    // is turned off.
                    overridePendingTransition(0, 0)
                }
            })
            start()
        }
    }

    /**
     * Does not set dismissing, so a new pull can start while this animation runs.
     */
    private fun snapBack() {
        val startOffset = zoomImage.pullOffsetY
        val startAlpha = bgAlpha

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val f = it.animatedFraction
                zoomImage.pullOffsetY = startOffset * (1f - f)
                // The alpha returns linearly toward 234; for example, from 164 it reaches 199 at
                // the halfway point.
                setBgAlpha(startAlpha + ((MAX_DIM_ALPHA - startAlpha) * f).roundToInt())
            }
            start()
        }
    }

    companion object {
        private const val EXTRA_RES_ID = "image_res_id"

        private const val MAX_DIM_ALPHA = 234
        private const val DISMISS_GESTURE_RANGE_MULTIPLIER = 2f
        private const val DISMISS_PROGRESS_MAX = 1f
        private const val MAX_BG_FADE = 0.6f
        private const val DISMISS_VELOCITY_Y = 900f
        private const val DISMISS_FLY_OFF_FACTOR = 1.08f
        private const val DISMISS_FLY_OFF_INTERP_FACTOR = 1.4f

        fun intent(context: Context, imageResId: Int): Intent =
            Intent(context, ImagePreviewActivity::class.java)
                .putExtra(EXTRA_RES_ID, imageResId)
    }
}
