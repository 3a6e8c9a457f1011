/*
 * Shared setup and helpers for Robolectric tests of LocalLibraryActivity's shelves. Before each
 * test privacy consent is stored as agreed, and afterwards the sign-in state is reset. The helpers
 * build real files (PNG, zip, cbz) and import them through ComicLibraryManager, read back the
 * app's library_index.json and cover pixels, and drive views: laying out recyclers so every holder
 * exists, finding menu and popover rows, long-pressing and confirming dialogs. View actions end by
 * idling the paused main looper for a fixed number of milliseconds so posted work runs before the
 * asserts; launch must come first because activity is lateinit.
 */
package com.vellaren.client.ui.library

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.tool.AppVersionChecker
import com.vellaren.client.tool.PrivacyConsentStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the Shelf*Test classes: a library of real files, the launcher, its views. */
@RunWith(RobolectricTestRunner::class)
abstract class ShelfTestBase {
    @get:Rule val tmp = TemporaryFolder()
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var activity: LocalLibraryActivity

    /**
     * Runs before every test, so each launch finds consent already given.
     */
    @Before
    fun agreeConsent() = PrivacyConsentStore.setAgreed(app)

    /** The sign-in the launch check starts may still be out when a test ends; its answer is dropped with the looper. */
    @After
    fun clearSignIn() = AppVersionChecker.resetLoginState()

    protected fun launch() {
        // setup() takes the activity through create, start and resume; the idle after it runs work
        // it posted.
        activity = Robolectric.buildActivity(LocalLibraryActivity::class.java).setup().get()
        idle()
    }

    /**
     * Advances the looper's clock by ms and runs the tasks then due; no real time passes.
     */
    protected fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Wall-clock loop of up to 10 s: each pass idles the looper 50 ms, checks cond, then sleeps 20
     * ms so background threads can move; throws AssertionError when time runs out.
     */
    protected fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    // ---- library files ----

    /** Imports files the way the picker import hands them to the manager; returns item ids. */
    protected fun library(vararg files: File): List<String> =
        ComicLibraryManager.importFiles(files.toList()).map { it.itemId }

    protected fun pngBytes(color: Int): ByteArray {
        // A 30 x 42 bitmap of one colour, written as PNG, which is lossless.
        val bmp = Bitmap.createBitmap(30, 42, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    protected fun png(name: String, color: Int) = tmp.newFile(name).apply { writeBytes(pngBytes(color)) }

    /**
     * newFile throws if the name already exists in the temp folder, so each name can be used once
     * per test.
     */
    protected fun zip(name: String, vararg entries: Pair<String, ByteArray>) = tmp.newFile(name).apply {
        ZipOutputStream(outputStream()).use { z ->
            entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() }
        }
    }

    /** Pages p1 (the cover) and p2 (blue), stored out of order. */
    protected fun cbz(name: String, color: Int) = zip(name, "p2.png" to pngBytes(Color.BLUE), "p1.png" to pngBytes(color))

    // ---- what the app wrote ----

    protected fun index(): List<JsonObject> =
        JsonParser.parseString(File(app.applicationInfo.dataDir, "app_support/library_index.json").readText())
            .asJsonArray.map { it.asJsonObject }

    /**
     * single throws when the id is missing or appears twice.
     */
    protected fun record(id: String): JsonObject = index().single { it["itemId"].asString == id }

    protected fun centerPixel(bmp: Bitmap) = bmp.getPixel(bmp.width / 2, bmp.height / 2)

    /**
     * coverPath in the record is relative to filesDir.
     */
    protected fun coverPixel(id: String) =
        centerPixel(BitmapFactory.decodeFile(File(app.filesDir, record(id)["coverPath"].asString).path))

    /**
     * Passes when red, green and blue each differ by under 40; for example expected 0xFF0000 and
     * actual 0xF01010 differ by 15, 16 and 16 and pass. The message drops alpha and prints six hex
     * digits.
     */
    protected fun assertColor(expected: Int, actual: Int) = assertTrue(
        "expected #%06X, got #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF),
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 40 },
    )

    // ---- views ----

    protected fun grid(): RecyclerView = activity.findViewById(R.id.recyclerView)
    /**
     * The recycler used for the list layout, as opposed to grid().
     */
    protected fun list(): RecyclerView = activity.findViewById(R.id.recyclerViewList)

    /** Row views of a recycler, laid out tall enough to hold every row. */
    protected fun rows(rv: RecyclerView = grid()): List<View> {
        // An exact 900 x 6000 layout binds a holder for each item, so the !! below holds as long
        // as every row fits.
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 900, 6000)
        return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Null when the view is missing or not VISIBLE; zero-width spaces are stripped.
     */
    protected fun View.shownText(id: Int): String? = findViewById<TextView>(id)
        ?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()?.replace("\u200B", "")

    /**
     * Grid rows carry gridTitle and list rows carry title, so whichever is visible is used.
     */
    protected fun title(row: View) = row.shownText(R.id.gridTitle) ?: row.shownText(R.id.title)

    protected fun titles(rv: RecyclerView = grid()) = rows(rv).map(::title)

    protected fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    protected fun menuRow(title: String): View {
        // Each row's second child is its title; first throws when none matches.
        val list = activity.findViewById<LinearLayout>(R.id.shelfList)
        return (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
            .first { (it.getChildAt(1) as TextView).text == title }
    }

    protected fun openShelf(title: String) {
        // "Local" is a separate menu entry, not a row of shelfList.
        if (title == "Local") activity.findViewById<View>(R.id.menuLocalDisk).performClick()
        else menuRow(title).performClick()
        idle()
    }

    protected fun assertEmptyShelf(text: String) {
        // The empty view must show with the given title and the grid must be gone.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(text, activity.findViewById<TextView>(R.id.emptyTitle).text)
        assertEquals(View.GONE, grid().visibility)
    }

    /** Rows of the sort/filter popover, by title. */
    protected fun popoverRows(): Map<String, View> {
        // Only children with a title TextView count as rows; getValue in choose throws for an
        // unknown title.
        val pop = activity.findViewById<ViewGroup>(R.id.menuPopover)
        return (0 until pop.childCount).map { pop.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.title) != null }
            .associateBy { it.findViewById<TextView>(R.id.title).text.toString() }
    }

    protected fun choose(button: Int, row: String) {
        // Opens the popover with the given button, then taps the named row.
        click(button)
        popoverRows().getValue(row).performClick()
        idle()
    }

    /** Long press on a grid row, as LongPressHandler sees it. */
    protected fun longPress(index: Int, rv: RecyclerView = grid()) {
        val row = rows(rv)[index]
        val now = SystemClock.uptimeMillis()
        // Coordinates are the row's centre relative to the recycler, which is what the recycler's
        // dispatchTouchEvent expects.
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.left + row.width / 2f, row.top + row.height / 2f, 0)
        rv.dispatchTouchEvent(down)
        // Holds the press by advancing the looper 700 ms, then ends it with CANCEL instead of UP
        // so no click follows the long press.
        idle(700)
        rv.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        idle()
    }

    /**
     * The lookup is limited to the selection overlay, so views with the same id elsewhere are not
     * matched.
     */
    protected fun <T : View> sel(id: Int): T = activity.findViewById<View>(R.id.selectionOverlay).findViewById(id)

    protected fun selClick(id: Int) {
        sel<View>(id).performClick()
        idle(400)
    }

    protected fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(400)
    }
}
