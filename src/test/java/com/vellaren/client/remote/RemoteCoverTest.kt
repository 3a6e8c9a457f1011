/*
 * Checks cover loading for a remote OPDS shelf against OpdsTestServer. The first test serves an
 * EPUB and a PNG and opens the library on that source. It waits until both grid cells hold a
 * 300×420 bitmap whose centre pixel has the source image's colour. It also checks that the EPUB
 * was read only through Range requests and that both covers were cached on disk under the source
 * id. The other two tests call RemoteCoverFetcher directly. A load cancelled mid-request must not
 * block a later load of the same cover, and a failed disk write must still reach the callback.
 * NATIVE graphics mode gives real pixels to compare.
 */
package com.vellaren.client.remote

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.RemoteCoverFetcher
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.ui.library.LocalLibraryActivity
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Covers on a remote (OPDS) shelf: an EPUB's cover read through ranged requests, and an image. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteCoverTest {
    /**
     * A new server for each test, closed after each one.
     */
    private val server = OpdsTestServer()

    @After fun stop() = server.close()

    /**
     * The cover is found through container.xml, then content.opf, then the meta named cover, then
     * manifest item cov. So front.png (red) is expected, not the first item, a-page.png (blue).
     */
    private fun epub(): ByteArray = zipOf(
        "mimetype" to "application/epub+zip".toByteArray(),
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""".toByteArray(),
        "OEBPS/content.opf" to """<package><metadata><meta name="cover" content="cov"/></metadata><manifest>
            <item id="p1" href="images/a-page.png" media-type="image/png"/>
            <item id="cov" href="images/front.png" media-type="image/png"/></manifest></package>""".toByteArray(),
        "OEBPS/images/a-page.png" to png(0x0000FF),
        "OEBPS/images/front.png" to png(0xFF0000),
        // Incompressible, so the central directory lies beyond the first 64 KiB.
        "OEBPS/font.bin" to ByteArray(200_000).also { java.util.Random(1).nextBytes(it) },
    )

    @Test
    fun coversShowForRemoteEpubAndImage() {
        val book = epub()
        server.files["/feed"] = "application/atom+xml" to """
            <feed xmlns="http://www.w3.org/2005/Atom">
              <entry><title>Novel</title><link rel="http://opds-spec.org/acquisition" type="application/epub+zip" href="/files/novel.epub" length="${book.size}"/></entry>
              <entry><title>Poster</title><link rel="http://opds-spec.org/acquisition" type="image/png" href="/files/poster.png"/></entry>
            </feed>""".toByteArray()
        server.files["/files/novel.epub"] = "application/epub+zip" to book
        server.files["/files/poster.png"] = "image/png" to png(0x00FF00, 400, 300)
        // add returns the record with the sourceId that the library intent and the cache file
        // names use.
        val source = RemoteSourceManager.add(RemoteSourceRecord("Catalogue", RemoteSourceType.OPDS, "${server.base}/feed", "/"))

        // EXTRA_SELECT_REMOTE_SOURCE opens the library straight onto this source's shelf.
        val library = Robolectric.buildActivity(
            LocalLibraryActivity::class.java,
            Intent().putExtra(LocalLibraryActivity.EXTRA_SELECT_REMOTE_SOURCE, source.sourceId),
        ).setup().get()
        val grid = library.findViewById<RecyclerView>(R.id.recyclerView)
        // Returns null until the title has a row and its cover is a 300×420 bitmap. After that it
        // returns the colour of the centre pixel, at (150, 210). A drawable of any other size
        // counts as not loaded.
        fun coverColor(title: String): Int? = rowTexts(grid, R.id.gridTitle).takeIf { title in it }?.let {
            val bitmap = (rowView(grid, R.id.gridTitle, title).findViewById<ImageView>(R.id.cover).drawable as? BitmapDrawable)?.bitmap
            // The 60×90 EPUB image and the 400×300 poster are both expected at 300×420, so every
            // cover is brought to one cell size whatever its source size.
            bitmap?.takeIf { it.width == 300 && it.height == 420 }?.getPixel(150, 210)
        }
        // The cached covers arrive through the remoteCoverDidCache broadcast and rebind the rows.
        waitUntil { coverColor("Novel.epub") != null && coverColor("Poster.png") != null }
        assertEquals(Color.RED, coverColor("Novel.epub"))
        assertEquals(Color.GREEN, coverColor("Poster.png"))
        assertTrue(server.log.any { it.startsWith("GET /files/novel.epub bytes=") })
        // A GET with no Range header would have pulled the whole EPUB, including its 200,000
        // random bytes; only ranged GETs may reach it.
        assertTrue("GET /files/novel.epub null" !in server.log)
        // Two cache files start with the source id, one for each cover.
        assertEquals(2, RemoteCoverFetcher.cacheDir().list()!!.count { it.startsWith(source.sourceId) })
    }

    private fun catalogue() = RemoteSourceManager.add(RemoteSourceRecord("Catalogue", RemoteSourceType.OPDS, "${server.base}/feed", "/"))

    @Test
    fun coverLoadsAfterAnEarlierLoadOfItWasCancelled() {
        server.files["/files/a.png"] = "image/png" to png(0x00FF00)
        server.files["/files/b.png"] = "image/png" to png(0x00FF00)
        val source = catalogue()
        // Both entry points, by path and by URL, go through the same cancel-then-reload sequence.
        // Each takes a cache key of the form sourceId|path and a callback that receives the
        // bitmap.
        val loads = listOf<suspend ((Bitmap?) -> Unit) -> Unit>(
            { RemoteCoverFetcher.fetchRemoteCover(source, "/files/a.png", "a.png", "${source.sourceId}|/files/a.png", it) },
            { RemoteCoverFetcher.fetchRemoteCoverFromUrl(source, "/files/b.png", URL("${server.base}/files/b.png"), "b.png", "${source.sourceId}|/files/b.png", it) },
        )
        for (load in loads) {
            // Cancelled while its first request is on the wire.
            runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { load { } }.cancel() }
            var cover: Bitmap? = null
            // This second load must still reach its callback, so nothing the cancelled load left
            // behind may hold it up.
            runBlocking { load { cover = it } }
            waitUntil { cover != null }
        }
    }

    @Test
    fun coverFetchCallsBackWhenItsDiskCopyCannotBeWritten() {
        server.files["/files/c.png"] = "image/png" to png(0x00FF00)
        val source = catalogue()
        // A plain file where the cover folder goes makes the disk write fail, as a full disk does.
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "RemoteCoverCache").apply { deleteRecursively(); writeText("") }
        val called = CountDownLatch(1)
        RemoteCoverFetcher.fetch(source, URL("${server.base}/files/c.png"), "/files/c.png", "c.png") { called.countDown() }
        // The callback only has to run within 20 seconds; the bitmap it receives is not checked.
        assertTrue(called.await(20, TimeUnit.SECONDS))
        folder.delete()
    }
}
