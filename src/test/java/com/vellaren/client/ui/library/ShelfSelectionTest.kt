/*
 * Exercises the long-press selection overlay on the local shelf: counting, select all, sharing
 * through a FileProvider, rename, a custom cover from a picked image, favorite, pin, and delete on
 * both the comics shelf and the bookmarks shelf. Each test imports real files through the base
 * helpers, launches the activity, and then checks both the views and the records the app wrote to
 * its library index.
 */
package com.vellaren.client.ui.library

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vellaren.client.R
import com.vellaren.client.manager.ComicBookmarkManager
import com.vellaren.client.manager.ComicLibraryManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShelfSelectionTest : ShelfTestBase() {

    /**
     * Text of the count label inside the selection overlay.
     */
    private fun count() = sel<TextView>(R.id.selectionCountLabel).text.toString()

    @Test
    fun selectAllShareRenameAndCustomCover() {
        // Alpha's cbz cover page is red and Beta is a plain green PNG; only Alpha's id is used
        // here.
        val (alpha, _) = library(cbz("Alpha.cbz", Color.RED), png("Beta.png", Color.GREEN))
        launch()
        longPress(titles().indexOf("Alpha.cbz"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.selectionOverlay).visibility)
        assertEquals("1 selected", count())
        // The select-all bar toggles: the first tap selects both items, the second clears all.
        selClick(R.id.selectAllBar)
        assertEquals("2 selected", count())
        assertEquals(View.VISIBLE, sel<View>(R.id.selectAllCheck).visibility)
        // Share is checked disabled with two items selected and used below with one.
        assertFalse(sel<View>(R.id.btnShare).isEnabled)
        selClick(R.id.selectAllBar)
        assertEquals("0 selected", count())
        // While the overlay is shown, a plain tap on a row toggles its selection.
        rows()[titles().indexOf("Alpha.cbz")].performClick()
        assertEquals("1 selected", count())

        selClick(R.id.btnShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.vellaren.client.fileprovider", uri.authority)
        // The bytes read through the content URI must equal the library file's bytes.
        assertArrayEquals(ComicLibraryManager.fileFor(alpha)!!.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        selClick(R.id.btnRename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Typed with an upper-case extension; the record keeps the title "Omega" and the grid
        // shows "Omega.cbz".
        findEdit(dialog.window!!.decorView)!!.setText("Omega.CBZ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(400)
        assertEquals("Omega", record(alpha)["title"].asString)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.selectionOverlay).visibility)
        assertTrue("Omega.cbz" in titles())

        longPress(titles().indexOf("Omega.cbz"))
        selClick(R.id.btnCover)
        // The cover button starts a GET_CONTENT pick for a result; the test answers with a file
        // Uri of a yellow PNG.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = png("new-cover.png", Color.YELLOW)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle(400)
        // Both the stored cover file and the bitmap shown in the grid must be yellow at the
        // centre.
        assertColor(Color.YELLOW, coverPixel(alpha))
        val shown = rows()[titles().indexOf("Omega.cbz")].findViewById<ImageView>(R.id.cover).drawable as BitmapDrawable
        assertColor(Color.YELLOW, centerPixel(shown.bitmap))
    }

    /**
     * Depth-first search for the first EditText, used to reach the rename dialog's field.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun favoritePinAndDeleteComicsAndBookmarks() {
        val (alpha, beta) = library(cbz("Alpha.cbz", Color.RED), png("Beta.png", Color.GREEN))
        ComicBookmarkManager.add(alpha, "Alpha", 0, null)
        ComicBookmarkManager.add(alpha, "Alpha", 4, "note")
        launch()
        // Before any pin, Beta is listed first; pinning Alpha moves it to position 0.
        assertEquals(listOf("Beta.png", "Alpha.cbz"), titles())

        // Position 1 is Alpha, so the overlay offers to favorite it.
        longPress(1)
        assertEquals("Favorite", sel<TextView>(R.id.collectLabel).text)
        selClick(R.id.btnCollect)
        assertTrue(record(alpha)["isFavorite"].asBoolean)
        longPress(1)
        assertEquals("Unfavorite", sel<TextView>(R.id.collectLabel).text)
        assertEquals("Pin", sel<TextView>(R.id.pinLabel).text)
        selClick(R.id.btnPin)
        assertTrue(record(alpha)["isPinned"].asBoolean)
        assertEquals(listOf("Alpha.cbz", "Beta.png"), titles())
        assertEquals(View.VISIBLE, rows()[0].findViewById<View>(R.id.pinBadge).visibility)

        // On the bookmarks shelf delete is the only action, and it removes bookmarks, not comics.
        openShelf("Bookmarks")
        // The two bookmarks added for Alpha show as two rows.
        assertEquals(2, titles().size)
        longPress(0)
        assertEquals(View.GONE, sel<View>(R.id.btnShare).visibility)
        selClick(R.id.btnDelete)
        confirmDialog()
        // Only one bookmark goes and Alpha's file stays in the library.
        assertEquals(1, ComicBookmarkManager.bookmarks(alpha).size)
        assertEquals(1, titles().size)
        assertTrue(ComicLibraryManager.fileFor(alpha) != null)

        // Deleting Alpha itself removes its index record, its file under Library and its remaining
        // bookmark.
        openShelf("Local")
        longPress(0)
        selClick(R.id.btnDelete)
        confirmDialog()
        assertEquals(listOf(beta), index().map { it["itemId"].asString })
        assertFalse(File(app.filesDir, "Library/Alpha.cbz").exists())
        assertTrue(ComicBookmarkManager.bookmarks(alpha).isEmpty())
        assertEquals(listOf("Beta.png"), titles())
    }
}
