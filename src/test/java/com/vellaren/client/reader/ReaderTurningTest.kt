/*
 * Opens zip comics in the reader, with settings stored in ReaderSettings beforehand, and drives it
 * with raw touch events from the shared kit. The tests check the current page, the chrome's alpha,
 * the pager's input switch and the pull-to-close progress. Where a tap's effect depends on gesture
 * timing, idleFor advances the main looper. Two tests work outside that flow: one lays out a page
 * view holding only a right-hand page, the other opens the image preview from the share guide.
 */
package com.vellaren.client.reader

import com.vellaren.client.waitUntil
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.ui.base.ImagePreviewActivity
import com.vellaren.client.ui.imports.ShareImportGuideActivity
import com.vellaren.client.ui.reader.ComicReaderPageView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Page turning per ReaderSettings, zoom, chrome, thumbnail strip, pull to close; the image preview. */
@RunWith(RobolectricTestRunner::class)
class ReaderTurningTest {
    /**
     * Runs main-looper tasks due within the next ms milliseconds of simulated time, which lets
     * double-tap timeouts expire.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun tapModeRightToLeftTurnsByZonesShowsChromeAndJumpsByStrip() {
        ReaderSettings.setDirection(app, ReaderSettings.Direction.RTL)
        ReaderSettings.setTurnMode(app, ReaderSettings.TurnMode.TAP)
        val id = comic("b.cbz", 4)
        // Opens the 4-page comic at index 1, the second page, so a tap can turn either way.
        val reader = openReader(readerIntent(id, 1)).get()
        val pager = reader.binding.viewPager
        // In tap mode the pager ignores swipes, so pages change only through the tap zones.
        assertFalse(pager.isUserInputEnabled)
        assertEquals(View.LAYOUT_DIRECTION_RTL, pager.layoutDirection)
        tap(reader, 20f, 300f) // left third: next page when reading right to left
        idleFor(400)
        assertEquals(2, reader.currentPage)
        // A tap in the right third goes back a page when reading right to left.
        tap(reader, 300f, 300f)
        idleFor(400)
        assertEquals(1, reader.currentPage)
        // The chrome starts hidden at alpha 0, and only the middle tap shows it.
        assertEquals(0f, reader.binding.bottomBar.alpha, 0.01f)
        tap(reader, 160f, 300f) // middle: chrome
        idleFor(400)
        assertEquals(1f, reader.binding.bottomBar.alpha, 0.01f)
        // Tapping the fourth thumbnail jumps to index 3; the library stores that index as
        // readPage, while the label counts from 1 and shows 4 / 4.
        reader.binding.bottomBar.previewList.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitUntil { reader.currentPage == 3 }
        assertEquals(3, ComicLibraryManager.comic(id)!!.readPage)
        assertEquals("4 / 4", reader.binding.bottomBar.pageLabel.text.toString())
    }

    @Test
    fun swipeModeDoubleTapZoomsAndPullAtFirstPageCloses() {
        val reader = openReader(readerIntent(comic("b.cbz"), 0)).get()
        val pager = reader.binding.viewPager
        assertTrue(pager.isUserInputEnabled)
        // Two taps 100 ms apart form a double tap, which zooms in.
        repeat(2) { tap(reader, 160f, 200f); idleFor(100) }
        waitUntil { !pager.isUserInputEnabled } // zoomed in: the pager stops turning pages
        val t = SystemClock.uptimeMillis()
        touch(reader, MotionEvent.ACTION_DOWN, listOf(20f), listOf(300f), t)
        // Twenty moves of 12 px drag 240 px to the right, from x 20 to x 260.
        for (k in 1..20) touch(reader, MotionEvent.ACTION_MOVE, listOf(20f + k * 12), listOf(300f), t)
        touch(reader, MotionEvent.ACTION_UP, listOf(260f), listOf(300f), t)
        assertFalse(reader.isFinishing) // a zoomed page pans instead
        repeat(2) { tap(reader, 160f, 200f); idleFor(100) }
        waitUntil { pager.isUserInputEnabled }
        // A down time one second later starts a separate gesture.
        touch(reader, MotionEvent.ACTION_DOWN, listOf(20f), listOf(300f), t + 1000)
        for (k in 1..20) touch(reader, MotionEvent.ACTION_MOVE, listOf(20f + k * 12), listOf(300f), t + 1000)
        // The same 240 px drag on the first page fills the pull progress before the finger lifts,
        // and lifting it closes the reader.
        assertEquals(1f, reader.binding.pullDismissView.progress, 0.001f)
        touch(reader, MotionEvent.ACTION_UP, listOf(260f), listOf(300f), t + 1000)
        assertTrue(reader.isFinishing)
    }

    @Test
    fun topToBottomScrollsAListAndPinchHandsOffToFocusView() {
        ReaderSettings.setDirection(app, ReaderSettings.Direction.TTB)
        val reader = openReader(readerIntent(comic("b.cbz", 5))).get()
        assertEquals(View.VISIBLE, reader.binding.scrollList.visibility)
        assertEquals(View.GONE, reader.binding.viewPager.visibility)
        val t = SystemClock.uptimeMillis()
        touch(reader, MotionEvent.ACTION_DOWN, listOf(150f), listOf(200f), t)
        // ACTION_POINTER_DOWN with index 1 shifted in marks the second finger going down, and the
        // hand-off flag is set as soon as that event arrives.
        touch(reader, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(150f, 170f), listOf(200f, 220f), t)
        assertTrue(reader.scrollFocusPinchHandoff)
        // Each step moves the fingers 10 px further apart on both axes, so after 10 steps they sit
        // at (50,100) and (270,320).
        for (k in 1..10) touch(reader, MotionEvent.ACTION_MOVE, listOf(150f - k * 10, 170f + k * 10), listOf(200f - k * 10, 220f + k * 10), t)
        touch(reader, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(50f, 270f), listOf(100f, 320f), t)
        touch(reader, MotionEvent.ACTION_UP, listOf(50f), listOf(100f), t)
        // Once both fingers are up the hand-off ends, and the focus view stays shown and zoomed.
        assertFalse(reader.scrollFocusPinchHandoff)
        assertEquals(View.VISIBLE, reader.binding.scrollFocusView.visibility)
        assertTrue(reader.binding.scrollFocusView.isZoomed())
    }

    @Test
    fun spreadWithoutLeftPageShowsRightPageInItsHalf() {
        val view = ComicReaderPageView(app)
        val page = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888)
        // There is no left page, and the loader lambda returns the same 100 x 150 bitmap for any
        // page.
        view.setSpread(null, ComicReaderPage.FilePage(File("right.png"))) { page }
        val exactly = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        view.measure(exactly(400), exactly(300))
        view.layout(0, 0, 400, 300)
        // Inside the page view's first child, the second group's second child is the right half.
        val right = ((view.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1)
        // In a 400 px wide view the right half spans x 200 to 400 over the full 300 px height.
        assertEquals(listOf(200, 0, 400, 300), listOf(right.left, right.top, right.right, right.bottom))
    }

    @Test
    fun imagePreviewFromShareGuideClosesOnTap() {
        val guide = Robolectric.buildActivity(ShareImportGuideActivity::class.java).setup().get()
        guide.findViewById<View>(com.vellaren.client.R.id.guideImage1).performClick()
        val preview = Robolectric.buildActivity(ImagePreviewActivity::class.java, shadowOf(guide).nextStartedActivity).setup().get()
        // A single tap does not close the preview at once, since it may still become a double tap.
        tap(preview, 160f, 240f)
        assertFalse(preview.isFinishing)
        idleFor(400) // past the double-tap timeout
        assertTrue(preview.isFinishing)
    }
}
