package com.vellaren.client.ui.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.ImageView

import kotlin.math.abs
import kotlin.math.min

/**
 * 可缩放图片：双指缩放（1~4 倍）、双击 2.5 倍切换、放大后拖动平移；
 * 未放大时单指下拉上报 pull 回调（位移由调用方通过 [pullOffsetY] 设置）。
 */
open class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageView(context, attrs) {

    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val values = FloatArray(9)
    private val rect = RectF()

    private val minScale = 1f
    private val maxScale = 4f

    private var onSingleTap: (() -> Unit)? = null
    private var onPullMove: ((Float) -> Unit)? = null
    private var onPullEnd: ((Float, Float) -> Unit)? = null

    /** 缩放结束（捏合松手、双击）后回调 */
    var onZoomChanged: (() -> Unit)? = null

    /** 下拉位移：由调用方设置，视图整体平移 */
    var pullOffsetY: Float = 0f
        set(value) {
            field = value
            translationY = value
        }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var velocityTracker: VelocityTracker? = null
    private var pullStartX = 0f
    private var pullStartY = 0f
    private var pulling = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            onZoomChanged?.invoke()
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            toggleZoomAt(e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!isZoomed() || scaleDetector.isInProgress) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setOnSingleTap(listener: () -> Unit) {
        onSingleTap = listener
    }

    fun setOnPullMove(listener: (Float) -> Unit) {
        onPullMove = listener
    }

    fun setOnPullEnd(listener: (Float, Float) -> Unit) {
        onPullEnd = listener
    }

    fun currentScale(): Float {
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    /** 与 ComicReaderPageView 一致：0.01 容差吸收浮点漂移 */
    fun isZoomed(): Boolean = currentScale() > minScale + 0.01f

    fun resetZoom() {
        zoomMatrix.reset()
        applyMatrix()
    }

    /** 双击：已放大则复位，否则以点击处为中心放大到 2.5 倍 */
    fun toggleZoomAt(x: Float, y: Float) {
        if (isZoomed()) resetZoom() else zoomBy(min(maxScale, 2.5f), x, y)
        onZoomChanged?.invoke()
    }

    /** 以 (focusX, focusY) 为中心按比例缩放，总倍数限制在 1~4 */
    protected fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val prev = currentScale()
        val target = (prev * factor).coerceIn(minScale, maxScale)
        val f = if (prev > 0f) target / prev else 1f
        zoomMatrix.postScale(f, f, focusX, focusY)
        applyMatrix()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyMatrix()
    }

    /** 基础矩阵 = FIT_CENTER；叠加缩放矩阵后把内容限制在视口内（小于视口时居中） */
    private fun applyMatrix() {
        val d = drawable
        val vw = (width - paddingLeft - paddingRight).toFloat()
        val vh = (height - paddingTop - paddingBottom).toFloat()
        if (d == null || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || vw <= 0f || vh <= 0f) {
            return
        }
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        val fit = min(vw / dw, vh / dh)
        baseMatrix.setScale(fit, fit)
        baseMatrix.postTranslate((vw - dw * fit) / 2f, (vh - dh * fit) / 2f)

        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        rect.set(0f, 0f, dw, dh)
        drawMatrix.mapRect(rect)
        val dx = when {
            rect.width() <= vw -> (vw - rect.width()) / 2f - rect.left
            rect.left > 0f -> -rect.left
            rect.right < vw -> vw - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= vh -> (vh - rect.height()) / 2f - rect.top
            rect.top > 0f -> -rect.top
            rect.bottom < vh -> vh - rect.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        trackPull(event)
        return true
    }

    /**
     * Raw coordinates are used because the caller moves this view by [pullOffsetY] while the
     * finger is down, which would shift the view-local ones.
     */
    private fun trackPull(event: MotionEvent) {
        if (onPullMove == null && onPullEnd == null) return
        val raw = MotionEvent.obtain(event).apply { setLocation(event.rawX, event.rawY) }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pullStartX = event.rawX
                pullStartY = event.rawY
                pulling = false
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().apply { addMovement(raw) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(raw)
                val dx = event.rawX - pullStartX
                val dy = event.rawY - pullStartY
                if (pulling && event.pointerCount > 1) {
                    // A second finger ends the pull; the caller snaps back.
                    pulling = false
                    onPullEnd?.invoke(0f, 0f)
                } else if (!pulling && event.pointerCount == 1 && !isZoomed() &&
                    !scaleDetector.isInProgress && dy > touchSlop && dy > abs(dx)
                ) {
                    pulling = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (pulling) onPullMove?.invoke(dy.coerceAtLeast(0f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.addMovement(raw)
                if (pulling) {
                    pulling = false
                    var vy = 0f
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        velocityTracker?.computeCurrentVelocity(1000)
                        vy = velocityTracker?.yVelocity ?: 0f
                    }
                    onPullEnd?.invoke((event.rawY - pullStartY).coerceAtLeast(0f), vy)
                }
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
        raw.recycle()
    }
}
