package com.vellaren.client.ui.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet

import com.vellaren.client.ui.widget.ZoomableImageView

/**
 * 滚动阅读的放大层：捏合开始时盖在列表上显示列表当前画面的快照，
 * 由 [ScrollFocusScaleListener] 转交的捏合缩放；放大后自行处理拖动、双击复位。
 */
class ReaderScrollFocusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ZoomableImageView(context, attrs) {

    private var focusX = 0f
    private var focusY = 0f

    init {
        setBackgroundColor(Color.BLACK)
    }

    /** 换上列表快照并复位缩放；之后的外部捏合以 (focusX, focusY) 为中心 */
    fun show(snapshot: Bitmap, focusX: Float, focusY: Float) {
        setImageBitmap(snapshot)
        resetZoom()
        this.focusX = focusX
        this.focusY = focusY
    }

    /** end = 捏合结束：几乎未放大时回到 1 倍 */
    fun applyExternalPinch(scaleFactor: Float, end: Boolean) {
        zoomBy(scaleFactor, focusX, focusY)
        if (end && !isZoomed()) resetZoom()
    }
}
