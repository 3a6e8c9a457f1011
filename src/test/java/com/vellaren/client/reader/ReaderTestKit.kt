/*
 * Helpers shared by the reader tests. They build page images and archives in the app's files dir,
 * register them with ComicLibraryManager, open the library screen, read its shelf, open the reader
 * and send raw touch events. A comic made by comic() has pages whose width is 10 times the page
 * number, so shownWidth can tell which page the pager shows. Tests call them in the order: comic
 * or make, then launchLibrary, then openFromShelf or openReader, then touch, tap or shownWidth.
 */
package com.vellaren.client.reader

import com.vellaren.client.waitUntil
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.tool.PrivacyConsentStore
import com.vellaren.client.ui.library.LocalLibraryActivity
import com.vellaren.client.ui.reader.ComicReaderActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the reader tests: comics made here, the library screen, the reader. */
internal val app get() = RuntimeEnvironment.getApplication()

/** A page n (1-based) is 10n x 15n pixels, so its width tells which page is shown. */
internal fun png(n: Int): ByteArray = ByteArrayOutputStream().also {
    // A BufferedImage of the given size, left at its default all-zero pixels, encoded as PNG
    // through ImageIO.
    ImageIO.write(BufferedImage(10 * n, 15 * n, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** Zip of pages p1..pn, stored last page first so the entry order is not the page order. */
internal fun zip(file: File, entries: List<Pair<String, ByteArray>>) = file.also { f ->
    f.parentFile!!.mkdirs()
    // Entries are written in list order, one ZipEntry each, and use closes the stream so the
    // archive's central directory is written.
    ZipOutputStream(f.outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
}

/**
 * n downTo 1 puts p3 before p1 for n = 3, which gives the out-of-order entries the zip comment
 * relies on.
 */
internal fun pages(n: Int) = (n downTo 1).map { "p$it.png" to png(it) }

/**
 * Creates the Library directory under filesDir if needed and returns the path; the file itself is
 * not created.
 */
internal fun libraryFile(name: String) = File(app.filesDir, "Library/$name").apply { parentFile!!.mkdirs() }

/** Registers a file already in Library, as LocalLibraryActivity.importUris does after copying. */
internal fun addToLibrary(file: File): String = ComicLibraryManager.importFiles(listOf(file)).single().itemId

/**
 * Writes an n-page zip into Library and returns the item id from its import.
 */
internal fun comic(name: String, n: Int = 3) = addToLibrary(zip(libraryFile(name), pages(n)))

internal fun launchLibrary(): ActivityController<LocalLibraryActivity> {
    // Consent is stored before setup, so the library screen starts as it would for a user who has
    // already agreed.
    PrivacyConsentStore.setAgreed(app)
    return Robolectric.buildActivity(LocalLibraryActivity::class.java).setup()
}

internal fun Activity.grid(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
    // Measuring and laying out at 1000 x 4000 px makes the grid bind view holders for its rows;
    // shelfRows needs them, because findViewHolderForAdapterPosition would otherwise return null.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 4000)
}

internal fun Activity.shelfRows(): Map<String, View> = grid().let { rv ->
    (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        .associateBy { it.findViewById<TextView>(R.id.gridTitle).text.toString().replace("\u200B", "") }
}

internal fun Activity.badge(title: String) = shelfRows().getValue(title).findViewById<TextView>(R.id.badge).text.toString()

/** A row of the side menu (Local, Bookmarks, Recent ...) or of the filter popover. */
internal fun Activity.tapRow(listId: Int, title: String) {
    val list = findViewById<LinearLayout>(listId)
    (0 until list.childCount).map { list.getChildAt(it) }
        .first { row -> texts(row).contains(title) }.performClick()
}

private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the shelf row and opens the reader with the intent the library started; waits for the pages. */
internal fun openFromShelf(library: Activity, title: String): ActivityController<ComicReaderActivity> {
    library.shelfRows().getValue(title).performClick()
    // nextStartedActivity returns the intent recorded for the tap and also removes it from the
    // shadow's queue.
    return openReader(shadowOf(library).nextStartedActivity)
}

internal fun readerIntent(itemId: String, page: Int = -1): Intent =
    Intent(app, ComicReaderActivity::class.java).putExtra("item_id", itemId).putExtra("page_index", page)

internal fun openReader(intent: Intent): ActivityController<ComicReaderActivity> =
    Robolectric.buildActivity(ComicReaderActivity::class.java, intent).setup().also { c ->
        waitUntil { c.get().isFinishing || (c.get().binding.viewPager.adapter ?: c.get().binding.scrollList.adapter) != null }
    }

/** Width of the page bitmap the pager shows at [index], once it has been decoded or rendered. */
internal fun ComicReaderActivity.shownWidth(index: Int): Int {
    binding.viewPager.setCurrentItem(index, false)
    // Child 0 of ViewPager2 is its inner RecyclerView.
    val list = binding.viewPager.getChildAt(0) as RecyclerView
    var bmp: Bitmap? = null
    waitUntil { list.findViewHolderForAdapterPosition(index)?.itemView?.let(::bitmapIn)?.also { bmp = it } != null }
    return bmp!!.width
}

private fun bitmapIn(v: View): Bitmap? = when (v) {
    is ImageView -> (v.drawable as? BitmapDrawable)?.bitmap?.takeIf { v.visibility == View.VISIBLE && it.width > 2 }
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { bitmapIn(v.getChildAt(it)) }
    else -> null
}

internal fun touch(a: Activity, action: Int, xs: List<Float>, ys: List<Float>, down: Long = SystemClock.uptimeMillis()) {
    // Pointer i gets id i and the finger tool type, so two coordinates in the lists make one
    // two-finger event.
    val props = Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = ys[i]; pressure = 1f; size = 1f } }
    // The event time is taken now while the down time is passed in, so calls with the same down
    // time read as one gesture.
    a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

internal fun tap(a: Activity, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    // Both events share the down time t and are sent back to back, so the gap is far too short for
    // a long press.
    touch(a, MotionEvent.ACTION_DOWN, listOf(x), listOf(y), t)
    touch(a, MotionEvent.ACTION_UP, listOf(x), listOf(y), t)
}
