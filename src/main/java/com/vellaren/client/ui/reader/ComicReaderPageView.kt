/*
 * Displays comic pages as a single fitted image, as an item sized for a horizontal or vertical
 * scroll list, or as a two-page spread, and lets the user pinch, double-tap and drag to zoom and
 * pan. The set* methods choose the mode, reset zoom and fetch bitmaps through loadPageBitmap. PDF
 * pages are rendered on one shared background thread, and a generation counter drops results that
 * arrive after a newer bind. onMeasure and onLayout size and place the images for the current
 * mode. All zoom and pan is a single scale and translation on zoomHost, which is kept inside the
 * viewport by clampTranslation.
 */
package com.vellaren.client.ui.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.vellaren.client.reader.ComicReaderPage
import com.vellaren.client.tool.PdfPageRenderer

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.min

/**
 * 漫画阅读页：单页、滚动页与双页布局；支持双指缩放、拖动平移。
 */
class ComicReaderPageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Both the single image and the spread container live inside this host, so one scale and
     * translation moves whichever of them is visible.
     */
    private val zoomHost = FrameLayout(context)

    /**
     * Called after each pinch step, after a double-tap zoom, after a reset from a zoomed state,
     * and at the end of every touch sequence this view or onPinchTouch handles.
     */
    var onZoomChanged: (() -> Unit)? = null

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.BLACK)
    }

    private val spreadContainer = FrameLayout(context).apply {
        visibility = GONE
    }
    private val leftImage = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private val rightImage = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    /**
     * spreadMode and scrollLayout are set by the three set* methods. They select the branch in
     * onMeasure and onLayout, and in loadPageBitmap they choose the placeholder and background
     * colour.
     */
    private var spreadMode = false
    private var scrollLayout = false
    private var scrollVertical = true
    private var scrollSinglePage = false

    /** 竖向滚动单页 */
    private var scrollCenterInViewport = false

    /**
     * scale is the zoom factor applied to zoomHost, where 1 means unzoomed. Pinch keeps it within
     * 1..4.
     */
    private val baseScale = 1f
    private val minScale = 1f
    private val maxScale = 4f
    private var scale = 1f
    /**
     * The translation is in this view's pixels and is applied with the pivot at zoomHost's
     * top-left, so a content point p appears at p * scale + trans.
     */
    private var transX = 0f
    private var transY = 0f
    /**
     * Set during layout to the laid-out content size, then compared with the view size in
     * canPanContent.
     */
    private var contentW = 0
    private var contentH = 0

    /**
     * A vertical move must exceed this distance before onInterceptTouchEvent takes over the
     * gesture.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The previous pointer position. Each drag move adds the difference to the translation.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * This detector is fed only through onPinchTouch, so pinch works only where a host forwards
     * its events.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

        // Zooms around the fingers' focus point: trans' = focus - (focus - trans) * factor. For
        // example, with focus 500, trans 0 and scale going from 1 to 2, trans becomes -500, so
        // content x = 500 maps to 500 * 2 - 500 = 500 and stays under the fingers.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val prev = scale
            scale = (scale * detector.scaleFactor).coerceIn(minScale, maxScale)
            val factor = if (prev > 0f) scale / prev else 1f
            transX = detector.focusX - (detector.focusX - transX) * factor
            transY = detector.focusY - (detector.focusY - transY) * factor
            applyTransform()
            // Clamping runs after the new transform is in place, and it reapplies the transform
            // once the translation is bounded.
            clampTranslation()
            notifyZoom()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is needed for GestureDetector to report taps and double taps for
        // the rest of the sequence.
        override fun onDown(e: MotionEvent): Boolean = true

        // The tap callback fires only while the content can be dragged. Otherwise false is
        // returned and the tap is left unhandled here.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (!canDrag) return false
            onSingleTapWhileZoomed?.invoke()
            return true
        }

        // A double tap toggles the zoom: it zooms in at the tap point, or resets if already
        // zoomed.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomAt(e.x, e.y)
            return true
        }
    })

    var onSingleTapWhileZoomed: (() -> Unit)? = null
    private var isZoomed = false
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    /**
     * Each bind increments this counter. Background tasks capture the value and drop their result
     * once it has moved on. It is volatile because the executor thread reads it.
     */
    @Volatile
    private var bindGeneration = 0

    /**
     * One 2x2 bitmap per colour, created on first use and reused per view for as long as it is not
     * recycled.
     */
    private var placeholderWhite: Bitmap? = null
    private var placeholderBlack: Bitmap? = null

    /**
     * The view is not clickable, so touch handling happens only in onTouchEvent and
     * onInterceptTouchEvent. zoomHost fills the view, the single image wraps its content, and the
     * spread container fills the host.
     */
    init {
        isClickable = false
        clipChildren = false
        setBackgroundColor(Color.BLACK)
        addView(zoomHost, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        zoomHost.clipChildren = false
        zoomHost.addView(imageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        zoomHost.addView(spreadContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        spreadContainer.clipChildren = true
        spreadContainer.addView(leftImage)
        spreadContainer.addView(rightImage)
    }

    fun setZoomed(zoomed: Boolean) {
        isZoomed = zoomed
    }

    /**
     * Zoom is judged from scale with a 0.01 tolerance, so float drift around 1 still counts as
     * unzoomed.
     */
    fun isZoomed(): Boolean = abs(scale - baseScale) > 0.01f

    /**
     * True when the laid-out content is more than one pixel larger than the view in either
     * direction.
     */
    val canPanContent: Boolean
        get() = contentW > width + 1 || contentH > height + 1

    /**
     * Dragging, tap callbacks and interception all require either zoom or content larger than the
     * view.
     */
    private val canDrag: Boolean
        get() = isZoomed() || canPanContent

    /**
     * Disabling the view also drops any zoom, so a disabled page is always shown unzoomed.
     */
    fun setInteractionEnabled(enabled: Boolean) {
        isEnabled = enabled
        if (!enabled && isZoomed()) resetZoom()
    }

    /**
     * Resets zoom before loading so the new bitmap is laid out at scale 1. The default gen in
     * loadPageBitmap bumps bindGeneration, which cancels pending PDF work from the previous bind.
     */
    fun setPage(page: ComicReaderPage, loader: (ComicReaderPage) -> Bitmap?) {
        spreadMode = false
        scrollLayout = false
        resetZoom()
        imageView.visibility = VISIBLE
        spreadContainer.visibility = GONE
        loadPageBitmap(page, loader) { bmp ->
            imageView.setImageBitmap(bmp)
            post { requestLayout() }
        }
    }

    /** RecyclerView 滚动页：横向 / 竖向，按视口与位图比例计算尺寸 */
    fun setScrollPage(
        page: ComicReaderPage,
        vertical: Boolean,
        singlePage: Boolean,
        loader: (ComicReaderPage) -> Bitmap?,
    ) {
        // The mode flags are set before loadPageBitmap because both the placeholder colour and
        // applyPdfChrome read scrollLayout.
        spreadMode = false
        scrollLayout = true
        scrollVertical = vertical
        scrollSinglePage = singlePage
        scrollCenterInViewport = vertical && singlePage
        resetZoom()
        imageView.visibility = VISIBLE
        spreadContainer.visibility = GONE
        loadPageBitmap(page, loader) { bmp ->
            imageView.setImageBitmap(bmp)
            requestLayout()
        }
    }

    fun setSpread(
        left: ComicReaderPage?,
        right: ComicReaderPage?,
        loader: (ComicReaderPage) -> Bitmap?,
    ) {
        spreadMode = true
        scrollLayout = false
        resetZoom()
        imageView.visibility = GONE
        spreadContainer.visibility = VISIBLE
        // Both halves share this single generation, so loading the right page does not invalidate
        // the left one. Each callback rechecks it before touching the views.
        val gen = ++bindGeneration
        loadPageBitmap(left, loader, gen) { bmp ->
            if (gen != bindGeneration) return@loadPageBitmap
            leftBitmap = bmp
            leftImage.setImageBitmap(bmp)
            requestLayout()
        }
        // If there is no right page, the right view is hidden and rightBitmap is cleared, so
        // layoutSpread gives the whole width to the left page.
        if (right != null) {
            rightImage.visibility = VISIBLE
            loadPageBitmap(right, loader, gen) { bmp ->
                if (gen != bindGeneration) return@loadPageBitmap
                rightBitmap = bmp
                rightImage.setImageBitmap(bmp)
                requestLayout()
            }
        } else {
            rightImage.visibility = GONE
            rightBitmap = null
        }
        requestLayout()
    }

    /**
     * PDF 在后台渲染，主线程只负责 setImageBitmap。
     */
    private fun loadPageBitmap(
        page: ComicReaderPage?,
        loader: (ComicReaderPage) -> Bitmap?,
        gen: Int = ++bindGeneration,
        onLoaded: (Bitmap?) -> Unit,
    ) {
        // A missing page, which happens for an empty spread side, reports a null bitmap at once.
        if (page == null) {
            onLoaded(null)
            return
        }
        // Non-PDF pages are loaded synchronously on the calling thread through the supplied
        // loader.
        if (page !is ComicReaderPage.PdfPage) {
            onLoaded(loader(page))
            return
        }
        applyPdfChrome()
        // On a memory hit the bitmap is shown immediately, and only the prefetch of the next pages
        // goes to the background.
        val mem = PdfPageRenderer.peekMemory(context, page.file, page.pageIndex)
        if (mem != null) {
            onLoaded(mem)
            schedulePrefetch(page, gen)
            return
        }
        // 双页先用空占位；滚动阅读用白底占位，其余用黑底占位
        if (spreadMode) {
            // In spread mode the null clears the side's image. layoutSpread then gives that side
            // the full slot until the real bitmap arrives.
            onLoaded(null)
        } else if (scrollLayout) {
            onLoaded(pdfPlaceholder(Color.WHITE))
        } else {
            onLoaded(pdfPlaceholder(Color.BLACK))
        }
        // Runs on the shared single thread, so renders and prefetches from every instance execute
        // one after another in submission order.
        pdfLoadExecutor.execute {
            // Skips the render entirely if another bind has happened since this task was queued.
            if (gen != bindGeneration) return@execute
            // If the loader returns null, the placeholder stays and no prefetch is scheduled.
            val bmp = loader(page) ?: return@execute
            // 回到主线程设置图片
            post {
                // Rechecked on the main thread because a new bind can happen between the render
                // and the posted callback.
                if (gen == bindGeneration) {
                    applyPdfChrome()
                    onLoaded(bmp)
                }
            }
            // Queued from the worker thread, so the prefetch runs after tasks that were already
            // waiting.
            schedulePrefetch(page, gen)
        }
    }

    /**
     * Scroll layouts use a white background and other layouts black, applied to this view and to
     * all three images.
     */
    private fun applyPdfChrome() {
        val bg = if (scrollLayout) Color.WHITE else Color.BLACK
        setBackgroundColor(bg)
        imageView.setBackgroundColor(bg)
        leftImage.setBackgroundColor(bg)
        rightImage.setBackgroundColor(bg)
    }

    /**
     * Renders page indexes +1 and +2 through PdfPageRenderer on the background thread. The
     * generation is checked before each render so a rebind stops the remaining work.
     */
    private fun schedulePrefetch(page: ComicReaderPage.PdfPage, gen: Int) {
        val pdf = page.file
        val pageIndex = page.pageIndex
        pdfLoadExecutor.execute {
            if (gen != bindGeneration) return@execute
            PdfPageRenderer.renderForDisplay(context, pdf, pageIndex + 1)
            if (gen != bindGeneration) return@execute
            PdfPageRenderer.renderForDisplay(context, pdf, pageIndex + 2)
        }
    }

    /** 转发双指缩放与双击手势 */
    fun onPinchTouch(event: MotionEvent): Boolean {
        // Pinch and double-tap events come in from the host through this method. Up and cancel
        // always notify, so listeners can re-read the zoom state after each gesture.
        if (!isEnabled) return false
        val scaled = scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> notifyZoom()
        }
        // Reports the event as consumed only while a scale gesture is active.
        return scaled || scaleDetector.isInProgress
    }

    /**
     * While zoomed, every event is taken from the children. Otherwise only a mostly vertical move
     * past touchSlop is taken, and any horizontal move is left to the parent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (!canDrag) return false
        if (isZoomed()) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x
                lastY = ev.y
                // At the start of each gesture the parent is allowed to intercept again, undoing
                // any earlier block.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - lastX)
                val dy = abs(ev.y - lastY)
                // For example, with touchSlop 16, a move of dx 5 and dy 20 is intercepted, while
                // dx 30 and dy 20 is not.
                if (dy > touchSlop && dy > dx) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Any drag while draggable moves the content by the finger delta, and the parent is told not
     * to intercept so the list does not scroll at the same time.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (!canDrag) return false
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                transX += event.x - lastX
                transY += event.y - lastY
                applyTransform()
                clampTranslation()
                lastX = event.x
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> notifyZoom()
        }
        // Every remaining action is consumed so that later events in the sequence keep arriving.
        return true
    }

    private fun notifyZoom() {
        onZoomChanged?.invoke()
    }

    /**
     * Walks up the parent chain and returns the nearest RecyclerView, or null if there is none.
     */
    private fun scrollRecyclerView(): RecyclerView? {
        var p: ViewParent? = parent
        while (p != null) {
            if (p is RecyclerView) return p
            p = p.parent
        }
        return null
    }

    /** 横向页宽：优先测量规格，其次 RecyclerView 内容宽，最后屏幕宽 */
    private fun scrollPageWidth(widthSpec: Int): Int {
        val mode = MeasureSpec.getMode(widthSpec)
        val size = MeasureSpec.getSize(widthSpec)
        // A specified, non-zero width wins. Otherwise the RecyclerView's inner width is used, and
        // the display width is the last fallback.
        if (mode != MeasureSpec.UNSPECIFIED && size > 0) return size
        scrollRecyclerView()?.let { rv ->
            val w = rv.width - rv.paddingLeft - rv.paddingRight
            if (w > 0) return w
        }
        return resources.displayMetrics.widthPixels
    }

    /**
     * Uses the same fallback order as scrollPageWidth, applied to height.
     */
    private fun scrollViewportHeight(heightSpec: Int): Int {
        val mode = MeasureSpec.getMode(heightSpec)
        val size = MeasureSpec.getSize(heightSpec)
        if (mode != MeasureSpec.UNSPECIFIED && size > 0) return size
        scrollRecyclerView()?.let { rv ->
            val h = rv.height - rv.paddingTop - rv.paddingBottom
            if (h > 0) return h
        }
        return resources.displayMetrics.heightPixels
    }

    /** 竖看列宽：RecyclerView 可用宽高中的短边 */
    private fun scrollColumnWidth(): Int {
        // Uses the shorter inner side of the RecyclerView, so a 2340x1080 landscape list gives a
        // column width of 1080.
        scrollRecyclerView()?.let { rv ->
            val w = rv.width - rv.paddingLeft - rv.paddingRight
            val h = rv.height - rv.paddingTop - rv.paddingBottom
            if (w > 0 && h > 0) return min(w, h)
        }
        // Without a sized RecyclerView it uses this view's shorter side, and never less than 1.
        return min(width, height).coerceAtLeast(1)
    }

    /** 以视口短边为基准等比适配 */
    private fun scaleByDeviceRef(bmp: Bitmap, viewportW: Int, viewportH: Int, vertical: Boolean): FitSize {
        // Fits to the viewport's short side. When the fit is vertical or the viewport is portrait,
        // the width becomes the short side and the height follows the aspect. Otherwise the height
        // becomes the short side. A non-positive viewport yields 1x1.
        if (viewportW <= 0 || viewportH <= 0) return FitSize(1, 1)
        val refShort = min(viewportW, viewportH)
        return if (vertical || viewportW <= viewportH) {
            val scale = refShort.toFloat() / bmp.width
            FitSize(refShort, (bmp.height * scale).toInt().coerceAtLeast(1))
        } else {
            val scale = refShort.toFloat() / bmp.height
            FitSize((bmp.width * scale).toInt().coerceAtLeast(1), refShort)
        }
    }

    /** 竖看：宽为列宽，高按原图比例 */
    private fun scaleVerticalScroll(bmp: Bitmap): FitSize {
        // For example, with column 1080 and bitmap 800x1200, scale is 1.35 and the size is
        // 1080x1620.
        val w = scrollColumnWidth()
        val scale = w.toFloat() / bmp.width
        return FitSize(w, (bmp.height * scale).toInt().coerceAtLeast(1))
    }

    /**
     * Only scroll layouts override measuring. Vertical items take the full width and the
     * column-fitted bitmap height. Horizontal items take the viewport height and the width of the
     * bitmap when it is fitted inside the page.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!scrollLayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        if (scrollVertical) {
            val vw = MeasureSpec.getSize(widthMeasureSpec)
            val bmp = (imageView.drawable as? BitmapDrawable)?.bitmap
            // With no usable width or no bitmap yet, normal measuring applies.
            if (vw <= 0 || bmp == null || bmp.width <= 0 || bmp.height <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }
            val fit = scaleVerticalScroll(bmp)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fit.dh, MeasureSpec.EXACTLY),
            )
            return
        }
        val w = scrollPageWidth(widthMeasureSpec)
        val vh = scrollViewportHeight(heightMeasureSpec)
        val bmp = (imageView.drawable as? BitmapDrawable)?.bitmap
        if (bmp == null || bmp.width <= 0 || bmp.height <= 0) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY),
            )
            return
        }
        // For example, with page 1080x2340 and bitmap 800x1200, min(1.35, 1.95) = 1.35, so the
        // width is 1080 and the height stays 2340.
        val scale = min(w.toFloat() / bmp.width, vh.toFloat() / bmp.height)
        val dw = (bmp.width * scale).toInt().coerceAtLeast(1)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY),
        )
    }

    /**
     * Spread and scroll modes record the full view as the content size. The children are re-placed
     * only while unzoomed, so that a layout pass does not move an image under an active transform.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        if (spreadMode) {
            contentW = w
            contentH = h
            zoomHost.layout(0, 0, w, h)
            spreadContainer.layout(0, 0, w, h)
            if (!isZoomed()) layoutSpread()
        } else if (scrollLayout) {
            contentW = w
            contentH = h
            zoomHost.layout(0, 0, w, h)
            layoutSingleScroll()
        } else {
            // In single mode contentW and contentH are set only by layoutSingle, which is skipped
            // while zoomed.
            if (!isZoomed()) layoutSingle()
        }
        // When unzoomed, the identity transform is applied again, and clamping centres the content
        // at scale 1.
        if (!isZoomed()) {
            applyTransform()
            clampTranslation()
        }
    }

    /**
     * A target display width and height in pixels.
     */
    private data class FitSize(val dw: Int, val dh: Int)

    /** 等比整图放进视口（不铺满、不裁切）并居中 */
    private fun layoutSingle() {
        /**
         * With no bitmap, the image fills the view. If the view has no size yet, nothing is
         * placed.
         */
        val vw = width
        val vh = height
        if (vw <= 0 || vh <= 0) return
        val bmp = (imageView.drawable as? BitmapDrawable)?.bitmap
        if (bmp == null || bmp.width <= 0 || bmp.height <= 0) {
            contentW = vw
            contentH = vh
            zoomHost.layout(0, 0, vw, vh)
            imageView.layout(0, 0, vw, vh)
            return
        }

        /**
         * For example, with view 1000x2000 and bitmap 800x1200, scale = min(1.25, 1.667) = 1.25,
         * giving 1000x1500 at top 250.
         */
        val scale = min(vw.toFloat() / bmp.width, vh.toFloat() / bmp.height)
        val dw = (bmp.width * scale).toInt().coerceAtLeast(1)
        val dh = (bmp.height * scale).toInt().coerceAtLeast(1)

        contentW = vw
        contentH = vh
        zoomHost.layout(0, 0, vw, vh)

        val left = (vw - dw) / 2
        val top = (vh - dh) / 2
        imageView.layout(left, top, left + dw, top + dh)
    }

    /**
     * Vertical items are placed at the top and centred horizontally. Horizontal items are fitted
     * to the RecyclerView's inner size and centred in the view.
     */
    private fun layoutSingleScroll() {
        val vw = width
        val vh = height
        if (vw <= 0 || vh <= 0) return
        val bmp = (imageView.drawable as? BitmapDrawable)?.bitmap
        if (bmp == null || bmp.width <= 0 || bmp.height <= 0) {
            imageView.layout(0, 0, vw, vh)
            return
        }
        if (scrollVertical) {
            // 宽=列宽，高=图原比例，水平居中
            val fit = scaleVerticalScroll(bmp)
            val left = (vw - fit.dw) / 2
            imageView.layout(left, 0, left + fit.dw, fit.dh)
        } else {
            // Uses the RecyclerView's inner size, falling back to this view's size when that is
            // missing or not positive.
            val rw = scrollRecyclerView()?.let { rv ->
                (rv.width - rv.paddingLeft - rv.paddingRight).takeIf { it > 0 } ?: vw
            } ?: vw
            val rh = scrollRecyclerView()?.let { rv ->
                (rv.height - rv.paddingTop - rv.paddingBottom).takeIf { it > 0 } ?: vh
            } ?: vh
            val scale = min(rw.toFloat() / bmp.width, rh.toFloat() / bmp.height)
            val dw = (bmp.width * scale).toInt().coerceAtLeast(1)
            val dh = (bmp.height * scale).toInt().coerceAtLeast(1)
            val left = (vw - dw) / 2
            val top = (vh - dh) / 2
            imageView.layout(left, top, left + dw, top + dh)
        }
    }

    /**
     * A right page that is hidden, missing or only a 2x2 placeholder leaves the left page alone,
     * fitted and centred over the full width. Otherwise each page gets half the width.
     */
    private fun layoutSpread() {
        val vw = width
        val vh = height
        if (vw <= 0 || vh <= 0) return
        val leftBmp = leftBitmap?.takeIf { !isTinyPlaceholder(it) }
        val rightBmp = rightBitmap?.takeIf { !isTinyPlaceholder(it) }
        // The right image is collapsed to zero size so it draws nothing.
        if (rightImage.visibility != VISIBLE || rightBmp == null) {
            layoutInSpreadSlot(leftImage, leftBmp, 0, 0, vw, vh, Gravity.CENTER)
            rightImage.layout(0, 0, 0, 0)
            return
        }
        // With an odd width, the extra pixel goes to the right half.
        val halfW = vw / 2
        if (leftBmp != null) {
            layoutSpreadPair(leftBmp, rightBmp, halfW, vh)
        } else {
            // No left page, or one still rendering: its half stays empty and the right page keeps
            // its place.
            layoutInSpreadSlot(leftImage, null, 0, 0, halfW, vh, Gravity.END)
            val right = spreadSizeFillHeight(rightBmp, vh)
            placeSpreadImage(rightImage, halfW, 0, halfW, vh, right.first, right.second, Gravity.START)
        }
    }

    /**
     * Matches the 2x2 placeholders from pdfPlaceholder, so they are treated as no page for layout.
     */
    private fun isTinyPlaceholder(bmp: Bitmap): Boolean =
        bmp.width <= 2 && bmp.height <= 2

    /** 双页：两页都铺满槽高，左页靠右、右页靠左 */
    private fun layoutSpreadPair(leftBmp: Bitmap, rightBmp: Bitmap, halfW: Int, vh: Int) {
        // Both pages are scaled to the full height and pushed toward the centre line: the left
        // page is aligned to the end of its half, the right page to the start of its half.
        val left = spreadSizeFillHeight(leftBmp, vh)
        val right = spreadSizeFillHeight(rightBmp, vh)
        placeSpreadImage(leftImage, 0, 0, halfW, vh, left.first, left.second, Gravity.END)
        placeSpreadImage(rightImage, halfW, 0, halfW, vh, right.first, right.second, Gravity.START)
    }

    /** 双页：等比放进槽内，小于槽的图不放大 */
    private fun spreadFitScale(bmp: Bitmap, slotW: Int, slotH: Int): Float {
        // For example, with slot 500x1000 and bitmap 300x600, fit would be 1.667, but the bitmap
        // is smaller than the slot in both directions, so 1 is used. Invalid sizes give 0, and the
        // caller then coerces the result to 1 pixel.
        if (bmp.width <= 0 || bmp.height <= 0 || slotW <= 0 || slotH <= 0) return 0f
        val fit = min(slotW.toFloat() / bmp.width, slotH.toFloat() / bmp.height)
        return if (bmp.width < slotW && bmp.height < slotH) min(fit, 1f) else fit
    }

    /** 双页：等比铺满槽高 */
    private fun spreadSizeFillHeight(bmp: Bitmap, slotH: Int): Pair<Int, Int> {
        // For example, with slot height 1000 and bitmap 700x1400, the scale is 0.714, giving
        // 500x1000. The width is not limited to the slot width.
        if (bmp.width <= 0 || bmp.height <= 0 || slotH <= 0) return 1 to 1
        val scale = slotH.toFloat() / bmp.height
        return (bmp.width * scale).toInt().coerceAtLeast(1) to slotH
    }

    private fun placeSpreadImage(
        iv: ImageView,
        x: Int,
        y: Int,
        slotW: Int,
        slotH: Int,
        dw: Int,
        dh: Int,
        gravity: Int,
    ) {
        // END puts the right edge at the slot's right edge. For example, with x 0, slotW 540 and
        // dw 500, left is 40. START puts it at x, and anything else centres it.
        val left = when (gravity) {
            Gravity.END -> x + slotW - dw
            Gravity.START -> x
            else -> x + (slotW - dw) / 2
        }
        // Centred vertically; a page filling the slot height starts at y.
        val top = y + (slotH - dh) / 2
        iv.layout(left, top, left + dw, top + dh)
    }

    private fun layoutInSpreadSlot(
        iv: ImageView,
        bmp: Bitmap?,
        x: Int,
        y: Int,
        slotW: Int,
        slotH: Int,
        gravity: Int,
    ) {
        // Without a usable bitmap, the image view fills the whole slot.
        if (bmp == null || bmp.width <= 0 || bmp.height <= 0 || slotW <= 0 || slotH <= 0) {
            iv.layout(x, y, x + slotW, y + slotH)
            return
        }
        val scale = spreadFitScale(bmp, slotW, slotH)
        val dw = (bmp.width * scale).toInt().coerceAtLeast(1)
        val dh = (bmp.height * scale).toInt().coerceAtLeast(1)
        placeSpreadImage(iv, x, y, slotW, slotH, dw, dh, gravity)
    }

    /**
     * The pivot at the top-left makes the translation plus scale mapping in onScale and zoomAt
     * exact.
     */
    private fun applyTransform() {
        zoomHost.pivotX = 0f
        zoomHost.pivotY = 0f
        zoomHost.scaleX = scale
        zoomHost.scaleY = scale
        zoomHost.translationX = transX
        zoomHost.translationY = transY
    }

    /**
     * Limits the translation so scaled content larger than the view cannot reveal gaps, and
     * centres content that is smaller. For example, with a 1000 view at scale 2, transX stays in
     * -1000..0, and at scale 1 it is fixed at 0.
     */
    private fun clampTranslation() {
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return
        // Before zoomHost has been laid out, this view's size stands in for the content size.
        val cw = (zoomHost.width.takeIf { it > 0 } ?: width).toFloat()
        val ch = (zoomHost.height.takeIf { it > 0 } ?: height).toFloat()
        val sw = cw * scale
        val sh = ch * scale
        val minX = if (sw > vw) vw - sw else (vw - sw) / 2f
        val maxX = if (sw > vw) 0f else (vw - sw) / 2f
        val minY = if (sh > vh) vh - sh else (vh - sh) / 2f
        // 内容小于视口时固定居中
        val maxY = if (sh > vh) 0f else (vh - sh) / 2f
        transX = transX.coerceIn(minX, maxX)
        transY = transY.coerceIn(minY, maxY)
        applyTransform()
    }

    /**
     * Returns to scale 1 with no offset. Listeners are notified only if the view was zoomed
     * before.
     */
    fun resetZoom() {
        val wasZoomed = isZoomed()
        scale = baseScale
        transX = 0f
        transY = 0f
        applyTransform()
        if (wasZoomed) notifyZoom()
    }

    /**
     * Zooms in to 2.5, but never past maxScale, keeping the tapped point fixed with the same
     * formula as onScale, then clamps. If already zoomed, it resets instead.
     */
    fun zoomAt(x: Float, y: Float) {
        if (isZoomed()) {
            resetZoom()
            return
        }
        val target = min(maxScale, 2.5f)
        val prev = scale
        scale = target
        val factor = if (prev > 0f) target / prev else 1f
        transX = x - (x - transX) * factor
        transY = y - (y - transY) * factor
        applyTransform()
        clampTranslation()
        notifyZoom()
    }

    /**
     * The executor is shared by every instance, and its single thread serialises all PDF renders
     * and prefetches.
     */
    companion object {
        /** PDF 后台渲染：只起一条线程 */
        private val pdfLoadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    /**
     * Colours other than white share the black slot. A cached bitmap that has been recycled is
     * replaced with a new one.
     */
    private fun pdfPlaceholder(color: Int): Bitmap {
        val existing = if (color == Color.WHITE) placeholderWhite else placeholderBlack
        if (existing != null && !existing.isRecycled) return existing
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(color)
            if (color == Color.WHITE) placeholderWhite = this else placeholderBlack = this
        }
    }
}
