/*
 * Runs one shelf-to-reader test per format name. make writes a comic of that format into Library,
 * the file is registered, and the library screen is launched. Tapping the comic's row yields the
 * intent used to start ComicReaderActivity. The reader must end with every page loaded, the
 * loading overlay hidden and the page widths in the ratio 1:2:3. ComicOpenErrorsTest, in the same
 * file, covers a deleted file and a file that is not an archive.
 */
package com.vellaren.client.reader

import com.vellaren.client.waitUntil
import android.view.View
import com.vellaren.client.R
import com.vellaren.client.ui.reader.ComicReaderActivity
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each format ComicReaderLoader.load accepts, placed in the library and opened from its shelf row.
 * Pages are 10, 20 and 30 px wide (PDF: 100, 200, 300 pt) and are stored out of page order.
 * reader/comic.cbr was made with Debian's unrar-free misc/tarar.pike (stored RAR 2.0 entries p3, p1, p2).
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ComicFormatsTest(private val name: String) {
    /**
     * Each name becomes one parameter array, and the {0} pattern puts the name in the test's
     * title.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun formats() = listOf("b.cbz", "b.cbr", "b.7z", "b.tar", "b.tar.gz", "b.epub", "b.pdf", "b.png").map { arrayOf<Any>(it) }
    }

    /** Writes the comic and returns its page count. */
    private fun make(file: File): Int {
        val dir = file.parentFile
        // Runs an external tool in the comic's directory and fails the test unless it exits with
        // 0, so the 7z and tar tools must be on the path.
        fun run(vararg cmd: String) = assertEquals(0, ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).start().waitFor())
        // Writes p3, p2 and p1 as loose files next to the comic for the archivers to pick up.
        fun loose() = pages(3).forEach { (n, b) -> File(dir, n).writeBytes(b) }
        // substringAfter keeps everything after the first dot, so b.tar.gz yields tar.gz and b.png
        // yields png, which falls to the single-page branch.
        when (name.substringAfter('.')) {
            "cbz" -> zip(file, pages(3))
            "cbr" -> javaClass.getResourceAsStream("/reader/comic.cbr")!!.use { file.writeBytes(it.readBytes()) }
            "7z" -> { loose(); run("7z", "a", "-bd", file.name, "p3.png", "p1.png", "p2.png") }
            "tar" -> { loose(); run("tar", "cf", file.name, "p3.png", "p1.png", "p2.png") }
            "tar.gz" -> { loose(); run("tar", "czf", file.name, "p3.png", "p1.png", "p2.png") }
            "epub" -> epub(file)
            "pdf" -> PDDocument().use { d -> (1..3).forEach { d.addPage(PDPage(PDRectangle(100f * it, 150f * it))) }; d.save(file) }
            else -> { file.writeBytes(png(1)); return 1 }
        }
        // Deletes the loose page files; the comic's own name starts with b, so it is kept.
        dir.listFiles { f -> f.name.startsWith("p") }!!.forEach { it.delete() }
        return 3
    }

    /** Spine order ch1..ch3 shows c, a, b.png; a cover image and its page are left out. */
    private fun epub(file: File) {
        val items = (1..3).joinToString("") { """<item id="ch$it" href="text/ch$it.xhtml" media-type="application/xhtml+xml"/>""" }
        // Entries are written in list order, so mimetype comes first. Chapter n shows c, a and b
        // in turn, holding png(1), png(2) and png(3), so name order and spine order differ. The
        // cover image, png(5), would be 50 px wide.
        zip(file, listOf(
            "mimetype" to "application/epub+zip".toByteArray(),
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/book.opf"/></rootfiles></container>""".toByteArray(),
            "OEBPS/book.opf" to ("""<package><manifest><item id="cv" href="images/cover.png" properties="cover-image"/>""" +
                """<item id="cover" href="text/cover.xhtml"/>$items</manifest><spine><itemref idref="cover"/>""" +
                (1..3).joinToString("") { """<itemref idref="ch$it"/>""" } + "</spine></package>").toByteArray(),
            "OEBPS/text/cover.xhtml" to """<html><body><img src="../images/cover.png"/></body></html>""".toByteArray(),
            "OEBPS/images/cover.png" to png(5),
        ) + listOf("c", "a", "b").mapIndexed { i, img ->
            listOf("OEBPS/text/ch${i + 1}.xhtml" to """<html><body><img src="../images/$img.png"/></body></html>""".toByteArray(),
                "OEBPS/images/$img.png" to png(i + 1))
        }.flatten())
    }

    @Test
    fun opensFromShelfWithPagesInOrder() {
        val file = libraryFile(name)
        // make returns 1 for the png case and 3 for every other format.
        val count = make(file)
        addToLibrary(file)
        val library = launchLibrary().get()
        library.shelfRows().getValue(name).performClick()
        // The reader is built from the intent the library started, so the extras set by the shelf
        // tap are what gets tested.
        val controller = Robolectric.buildActivity(ComicReaderActivity::class.java, shadowOf(library).nextStartedActivity).create()
        val reader = controller.get()
        controller.start().resume().visible()
        waitUntil { reader.binding.viewPager.adapter?.itemCount == count }
        assertEquals(View.GONE, reader.binding.loadingOverlay.visibility)
        val widths = (0 until count).map { reader.shownWidth(it) }
        // Dividing by the first width gives 1, 2, 3 for pages 10, 20 and 30 px wide, and the same
        // for PDF pages whatever their render scale.
        assertEquals((1..count).toList(), widths.map { it / widths[0] })
        // The label is read after the last page has been shown, so it reads count / count, for
        // example 3 / 3.
        assertEquals("$count / $count", reader.binding.bottomBar.pageLabel.text.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class ComicOpenErrorsTest {
    @Test
    fun missingOrUnreadableFileShowsErrorAndCloses() {
        // gone.cbz is registered while it exists and deleted only after the library is launched,
        // so its shelf row is still there.
        comic("gone.cbz")
        addToLibrary(libraryFile("bad.cbz").apply { writeText("not an archive") })
        val library = launchLibrary().get()
        libraryFile("gone.cbz").delete()
        val missing = openFromShelf(library, "gone.cbz").get()
        // A missing file finishes the reader during setup, with no wait; the unreadable archive
        // needs a wait because its load fails later.
        assertTrue(missing.isFinishing)
        assertEquals(app.getString(R.string.reader_file_missing), ShadowToast.getTextOfLatestToast())
        val bad = openFromShelf(library, "bad.cbz").get()
        waitUntil { bad.isFinishing }
        assertEquals(app.getString(R.string.reader_load_failed), ShadowToast.getTextOfLatestToast())
    }
}
