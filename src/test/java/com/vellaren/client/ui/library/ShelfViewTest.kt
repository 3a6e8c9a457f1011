/*
 * Robolectric tests of the comic shelf screen, built on helpers inherited from ShelfTestBase. Each
 * test writes comic files of several formats into the temporary folder and registers them with
 * library(). It sets pins, favorites, bookmarks or reading progress through the managers, launches
 * the activity and checks the titles, badges, covers and empty texts the shelves show. Manager
 * state changed while a shelf is on screen is followed by idle() or a shelf switch before the rows
 * are read again.
 */
package com.vellaren.client.ui.library

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.vellaren.client.R
import com.vellaren.client.manager.ComicBookmarkManager
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.tool.ComicArchiveFormatCover
import java.io.File
import java.util.zip.GZIPOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives bitmaps real pixels, which the cover colour checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShelfViewTest : ShelfTestBase() {

    /**
     * The manifest lists a.png first, but only c.png carries properties="cover-image", so a cover
     * taken from that item is blue, not green.
     */
    private fun epub(name: String) = zip(
        name,
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""".toByteArray(),
        "OEBPS/content.opf" to ("<package><manifest><item id=\"a\" href=\"img/a.png\" media-type=\"image/png\"/>" +
            "<item id=\"c\" href=\"img/c.png\" media-type=\"image/png\" properties=\"cover-image\"/></manifest></package>").toByteArray(),
        "OEBPS/img/a.png" to pngBytes(Color.GREEN),
        "OEBPS/img/c.png" to pngBytes(Color.BLUE),
    )

    /**
     * One 100 by 140 point page filled edge to edge, so any pixel of a rendering of it is expected
     * to be magenta.
     */
    private fun pdf(name: String) = tmp.newFile(name).apply {
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle(100f, 140f)).also(doc::addPage)
            // The fill colour is RGB 1, 0, 1 (full red and blue, which is magenta), and the
            // rectangle covers the whole page.
            PDPageContentStream(doc, page).use { it.setNonStrokingColor(1f, 0f, 1f); it.addRect(0f, 0f, 100f, 140f); it.fill() }
            doc.save(this)
        }
    }

    /** A gzip holding no image: no cover can be drawn from it. */
    private fun gz(name: String) = tmp.newFile(name).apply { GZIPOutputStream(outputStream()).use { it.write("text".toByteArray()) } }

    /** tar.gz and 7z made by the host's tar and 7z (p7zip-full), holding one red page. */
    private fun packed(name: String, vararg cmd: String) = tmp.newFolder().let { dir ->
        File(dir, "p1.png").writeBytes(pngBytes(Color.RED))
        // The tool runs inside dir, so the archive holds the bare entry p1.png, and the archive is
        // written under tmp.root; waitFor blocks until the tool has finished.
        ProcessBuilder(*cmd, File(tmp.root, name).path, "p1.png").directory(dir).start().waitFor()
        File(tmp.root, name)
    }

    @Test
    fun gridAndListShowCoverTitleBadgesPerFormat() {
        // Seven files, one per format; the ids are later paired with the colours list in this same
        // order.
        val ids = library(
            cbz("Alpha.cbz", Color.RED), png("Beta.png", Color.GREEN), epub("Gamma.epub"), pdf("Delta.pdf"), gz("Eps.gz"),
            packed("Zeta.tar.gz", "tar", "czf"), packed("Eta.7z", "7z", "a", "-bd"),
        )
        // Destructuring takes the first and third ids, Alpha.cbz and Gamma.epub.
        val (alpha, _, gamma) = ids
        ComicLibraryManager.setPinned(setOf(alpha), true)
        // Page index 4 of 10 shows as "50%" below, so the badge counts pages from one: (4 + 1) /
        // 10.
        ComicLibraryManager.updateReadingProgress(gamma, 4, 10)
        launch()
        // With reading history the app opens on the recent shelf.
        assertEquals(listOf("Gamma.epub"), titles())
        openShelf("Local")

        val grid = rows()
        // Alpha is pinned, so it leads the grid.
        assertEquals("Alpha.cbz", title(grid[0]))
        val byTitle = grid.associateBy { title(it)!! }
        val names = listOf("Alpha.cbz", "Beta.png", "Gamma.epub", "Delta.pdf", "Eps.gz", "Zeta.tar.gz", "Eta.7z")
        assertEquals(names.toSet(), byTitle.keys)
        // Beta.png is expected to show no badge text, while every other file without progress
        // shows "Unread".
        assertEquals(listOf("Unread", null, "50%", "Unread", "Unread", "Unread", "Unread"), names.map { byTitle.getValue(it).shownText(R.id.badge) })
        // Only the pinned Alpha row shows the pin badge.
        assertEquals(names.map { it == "Alpha.cbz" }, names.map { byTitle.getValue(it).findViewById<View>(R.id.pinBadge).visibility == View.VISIBLE })
        // Covers: first page of the zip, the image, the epub's cover-image, the pdf page, the badge image, the archives' page.
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, ComicArchiveFormatCover.backgroundColor, Color.RED, Color.RED)
        // Checks the cover made for each id; the loop after it checks the bitmap actually shown in
        // each grid row.
        ids.zip(colors).forEach { (id, color) -> assertColor(color, coverPixel(id)) }
        names.zip(colors).forEach { (name, color) ->
            val shown = byTitle.getValue(name).findViewById<ImageView>(R.id.cover).drawable as BitmapDrawable
            assertColor(color, centerPixel(shown.bitmap))
        }

        click(R.id.btnList)
        assertEquals(View.GONE, grid().visibility)
        assertEquals(View.VISIBLE, list().visibility)
        val rows = rows(list())
        // The list keeps the grid's order.
        assertEquals(grid.map(::title), rows.map(::title))
        val gammaRow = rows.single { title(it) == "Gamma.epub" }
        assertEquals("50%", gammaRow.shownText(R.id.badge))
        assertNotNull(gammaRow.shownText(R.id.timeText))
        // Row 0 is Alpha, pinned and never read, so it shows no time; Gamma, with progress, shows
        // one.
        assertNull(rows[0].shownText(R.id.timeText))
        click(R.id.btnGrid)
        assertEquals(View.VISIBLE, grid().visibility)
        assertEquals(View.GONE, list().visibility)
    }

    @Test
    fun sideMenuSwitchesShelvesWithTheirOwnListsAndEmptyTexts() {
        val (alpha, beta) = library(cbz("Alpha.cbz", Color.RED), png("Beta.png", Color.GREEN))
        launch()
        // With no reading history the shelf lists both files, newest added first.
        assertEquals(listOf("Beta.png", "Alpha.cbz"), titles())

        openShelf("Favorites")
        assertEmptyShelf("No favorites yet.")
        // The add button is hidden on Favorites and shown again on Local.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnAdd).visibility)
        ComicLibraryManager.setFavorite(setOf(beta), true)
        idle()
        assertEquals(listOf("Beta.png"), titles())

        openShelf("Recent")
        assertEmptyShelf("Nothing read recently.")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnSort).visibility)

        openShelf("Bookmarks")
        assertEmptyShelf("No bookmarks yet.")
        // Page index 2 shows as "Page 3" in the badge.
        ComicBookmarkManager.add(alpha, "Alpha", 2, null)
        idle()
        assertEquals(listOf("Alpha.cbz"), titles())
        assertEquals("Page 3", rows()[0].shownText(R.id.badge))

        // Page index 0 of 4 gives "25%": (0 + 1) / 4.
        ComicLibraryManager.updateReadingProgress(alpha, 0, 4)
        openShelf("Recent")
        assertEquals(listOf("Alpha.cbz"), titles())
        assertEquals("25%", rows()[0].shownText(R.id.badge))

        openShelf("Local")
        assertEquals(listOf("Beta.png", "Alpha.cbz"), titles())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnAdd).visibility)
    }

    @Test
    fun sortAndFilterPopoversAndRefresh() {
        // Three separate calls fix the adding order Cc, Aa, Bb, which the default date sort shows
        // reversed.
        val c = library(cbz("Cc.cbz", Color.RED)).single()
        library(png("Aa.png", Color.GREEN))
        val b = library(cbz("Bb.cbz", Color.BLUE)).single()
        // Index 9 of 10 is the last page, so Bb counts as finished; Cc at index 0 counts as
        // reading, and Aa, with no progress, as unread.
        ComicLibraryManager.updateReadingProgress(b, 9, 10)
        ComicLibraryManager.updateReadingProgress(c, 0, 10)
        launch()
        openShelf("Local")
        assertEquals(listOf("Bb.cbz", "Aa.png", "Cc.cbz"), titles())

        click(R.id.btnSort)
        val sortRows = popoverRows()
        assertEquals(listOf("By file name", "By date added"), sortRows.keys.toList())
        assertEquals(View.VISIBLE, sortRows.getValue("By date added").findViewById<View>(R.id.check).visibility)
        sortRows.getValue("By file name").performClick()
        idle()
        // Picking a sort row closes the popover.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.menuPopover).visibility)
        // The sort is now by file name, ascending.
        assertEquals(listOf("Aa.png", "Bb.cbz", "Cc.cbz"), titles())

        choose(R.id.btnFilter, "Unread")
        assertEquals(listOf("Aa.png"), titles())
        choose(R.id.btnFilter, "Finished")
        assertEquals(listOf("Bb.cbz"), titles())
        choose(R.id.btnFilter, "Reading")
        assertEquals(listOf("Cc.cbz"), titles())

        // The file goes away behind the app's back; refresh drops it from the shelf and the index.
        ComicLibraryManager.fileFor(c)!!.delete()
        click(R.id.btnRefresh)
        // The Reading filter is still on and Cc was its only match, so the filter's empty text
        // shows.
        assertEmptyShelf("No comics match this filter.")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyTip).visibility)
        // Refresh also removes the deleted file's entry from the index.
        assertFalse(index().any { it["itemId"].asString == c })
        choose(R.id.btnFilter, "All")
        // The file name sort chosen earlier still applies after the filter goes back to All.
        assertEquals(listOf("Aa.png", "Bb.cbz"), titles())
    }
}
