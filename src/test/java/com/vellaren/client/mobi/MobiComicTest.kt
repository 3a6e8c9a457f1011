/*
 * Imports a MOBI file into the library and checks the result on the shelf and in the reader. It
 * checks three things: the cover size and colour, the three pages shown in order at their own
 * sizes, and, for a text file given a .mobi name, no cover and a failed open. Each test writes
 * bytes under filesDir/Library, registers them through ComicLibraryManager.importFiles, and opens
 * the reader with the item id as the intent extra.
 */
package com.vellaren.client.mobi

import com.vellaren.client.waitUntil
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.ComicCoverManager
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.ui.reader.ComicReaderActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A MOBI comic in the library: its EXTH cover on the shelf and its pages in the reader (libvellaren_mobi). */
@RunWith(RobolectricTestRunner::class)
class MobiComicTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Copies into Library and imports, as LocalLibraryActivity.importUris does. */
    private fun import(name: String, bytes: ByteArray): String {
        val file = File(app.filesDir, "Library/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // importFiles returns one entry per registered file; single() fails the test if the import
        // produced none or several.
        return ComicLibraryManager.importFiles(listOf(file)).single().itemId
    }

    /** Read from the source tree: Maven's resource filtering rewrites bytes of binary test resources. */
    private fun fixture() = File("src/test/resources/mobi/comic.mobi").readBytes()

    private fun open(itemId: String) = Robolectric.buildActivity(
        ComicReaderActivity::class.java,
        android.content.Intent(app, ComicReaderActivity::class.java).putExtra("item_id", itemId),
    ).setup().get()

    /**
     * A depth-first search for the first visible ImageView holding a BitmapDrawable; it returns
     * null until a page has been decoded into one.
     */
    private fun shownBitmap(v: View): Bitmap? = when (v) {
        is ImageView -> (v.drawable as? BitmapDrawable)?.bitmap?.takeIf { v.visibility == View.VISIBLE }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { shownBitmap(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun importedMobiGetsItsExthCover() {
        val id = import("Test Comic.mobi", fixture())
        val cover = ComicCoverManager.loadCover(ComicLibraryManager.comic(id)!!.coverPath)!!
        // The cover keeps the fixture's 40 x 60 size, and the pixel at its centre must be high in
        // red and green and low in blue.
        assertEquals(40 to 60, cover.width to cover.height)
        val c = cover.getPixel(20, 30)
        assertTrue(Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 60)
    }

    @Test
    fun mobiOpensInReaderWithPagesInOrder() {
        val reader = open(import("Test Comic.mobi", fixture()))
        val pager = reader.binding.viewPager
        waitUntil { pager.adapter?.itemCount == 3 }
        // ViewPager2 holds its pages in an inner RecyclerView at child 0, which lets the test
        // reach each page's view holder.
        val list = pager.getChildAt(0) as RecyclerView
        val sizes = (0 until 3).map { i ->
            pager.setCurrentItem(i, false)
            lateinit var bmp: Bitmap
            waitUntil { list.findViewHolderForAdapterPosition(i)?.itemView?.let(::shownBitmap)?.also { bmp = it } != null }
            bmp.width to bmp.height
        }
        // Each size keeps a 2:3 ratio and grows with the page number, so the list also proves the
        // order.
        assertEquals(listOf(10 to 15, 20 to 30, 30 to 45), sizes)
    }

    @Test
    fun textNamedMobiHasNoCoverAndReaderFails() {
        val id = import("notes.mobi", "just some text, not a book".toByteArray())
        assertNull(ComicLibraryManager.comic(id)!!.coverPath)
        assertFalse(ComicCoverManager.coverFile(id).exists())
        val reader = open(id)
        // The load fails in the background, so the test waits for the activity to finish before
        // reading the toast.
        waitUntil { reader.isFinishing }
        assertEquals(reader.getString(R.string.reader_load_failed), ShadowToast.getTextOfLatestToast())
    }
}
