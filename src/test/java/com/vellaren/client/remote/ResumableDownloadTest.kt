/*
 * Checks that remote imports survive a dropped transfer, using OpdsTestServer's cutOnce, which
 * sends half a body once and then drops the connection. For OPDS the task is left FAILED with half
 * its bytes and shows on the local shelf, and tapping it resumes with a Range request. For WebDAV
 * the download goes on from the bytes on disk with no tap. A third test has the WebDAV file answer
 * 302 to another path, and the import must follow it. Every test opens the library on a new source
 * through importBigCbz and compares the imported file with the served zip byte for byte.
 */
package com.vellaren.client.remote

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.RemoteDownloadManager
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.RemoteDownloadStatus
import com.vellaren.client.ui.library.LocalLibraryActivity
import java.util.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Remote downloads that break off halfway resume from the bytes they had; one redirected to storage follows it. */
@RunWith(RobolectricTestRunner::class)
class ResumableDownloadTest {
    private val server = OpdsTestServer()
    private val appServer = startAppServer()

    @After fun stop() {
        server.close()
        stopAppServer(appServer)
    }

    @Test
    fun interruptedDownloadResumesFromItsBytes() {
        // 300,000 random bytes barely compress, so the zip stays large and the cut falls deep
        // inside the file.
        val cbz = zipOf("p1.bin" to ByteArray(300_000).also { Random(2).nextBytes(it) })
        // cutOnce sends body.size / 2 bytes with integer division, so half is both the expected
        // bytesDownloaded and the expected Range start.
        val half = cbz.size / 2
        server.files["/feed"] = "application/atom+xml" to """
            <feed xmlns="http://www.w3.org/2005/Atom"><entry><title>Big</title>
              <link rel="http://opds-spec.org/acquisition" type="application/vnd.comicbook+zip" href="/files/big.cbz" length="${cbz.size}"/>
            </entry></feed>""".toByteArray()
        server.files["/files/big.cbz"] = "application/vnd.comicbook+zip" to cbz
        // Only the first full GET is cut, because the path is removed from cutOnce when it is
        // served. The ranged retry takes the 206 branch and gets the rest.
        server.cutOnce += "/files/big.cbz"
        val library = importBigCbz(RemoteSourceRecord("Catalogue", RemoteSourceType.OPDS, "${server.base}/feed", "/"))
        val grid = library.findViewById<RecyclerView>(R.id.recyclerView)

        // The first transfer stops halfway; the task keeps its bytes and shows as failed.
        waitUntil { RemoteDownloadManager.allTasks().singleOrNull()?.downloadStatus == RemoteDownloadStatus.FAILED }
        assertEquals(half.toLong(), RemoteDownloadManager.allTasks().single().bytesDownloaded)
        // Switches to the local shelf, where the failed task is listed as a row with the failed
        // badge.
        library.findViewById<View>(R.id.menuLocalDisk).performClick()
        waitUntil { rowTexts(grid, R.id.gridTitle) == listOf("Big.cbz") }
        assertEquals(library.getString(R.string.download_status_failed), rowTexts(grid, R.id.badge).single())

        // Tapping the row resumes it with a Range request for the rest.
        rowView(grid, R.id.gridTitle, "Big.cbz").performClick()
        val file = awaitImported(appServer, "Big.cbz")
        // "bytes=$half-" has no end, so the client asks for everything from the first missing byte
        // on.
        assertTrue("GET /files/big.cbz bytes=$half-" in server.log)
        // A finished import leaves no download task behind.
        assertTrue(RemoteDownloadManager.allTasks().isEmpty())
        assertArrayEquals(cbz, file.readBytes())
    }

    @Test
    fun webDAVDownloadCutMidFileResumesFromTheBytesOnDisk() {
        val cbz = zipOf("p1.bin" to ByteArray(300_000).also { Random(3).nextBytes(it) })
        // The server matches on path alone, so the WebDAV listing request for /dav/ gets this
        // multistatus. The first response is the folder itself and the second is Big.cbz with its
        // size.
        server.files["/dav/"] = "application/xml" to """
            <d:multistatus xmlns:d="DAV:">
              <d:response><d:href>/dav/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>
              <d:response><d:href>/dav/Big.cbz</d:href><d:propstat><d:prop><d:resourcetype/><d:getcontentlength>${cbz.size}</d:getcontentlength></d:prop></d:propstat></d:response>
            </d:multistatus>""".toByteArray()
        server.files["/dav/Big.cbz"] = "application/vnd.comicbook+zip" to cbz
        server.cutOnce += "/dav/Big.cbz"
        importBigCbz(RemoteSourceRecord("NAS", RemoteSourceType.WEBDAV, "${server.base}/", "/dav"))

        // The direct link breaks off halfway; the path download goes on from the bytes on disk.
        val file = awaitImported(appServer, "Big.cbz")
        // The retry starts at cbz.size / 2, the bytes the cut transfer left on disk.
        assertTrue("GET /dav/Big.cbz bytes=${cbz.size / 2}-" in server.log)
        assertArrayEquals(cbz, file.readBytes())
    }

    @Test
    fun webDAVFileRedirectedToStorageDownloads() {
        val cbz = zipOf("p1.txt" to "page".toByteArray())
        server.files["/dav/"] = "application/xml" to """
            <d:multistatus xmlns:d="DAV:">
              <d:response><d:href>/dav/Big.cbz</d:href><d:propstat><d:prop><d:resourcetype/><d:getcontentlength>${cbz.size}</d:getcontentlength></d:prop></d:propstat></d:response>
            </d:multistatus>""".toByteArray()
        // /dav/Big.cbz answers only with a 302, and the file itself is served from
        // /storage/Big.cbz.
        server.redirects["/dav/Big.cbz"] = "${server.base}/storage/Big.cbz"
        server.files["/storage/Big.cbz"] = "application/vnd.comicbook+zip" to cbz
        importBigCbz(RemoteSourceRecord("NAS", RemoteSourceType.WEBDAV, "${server.base}/", "/dav"))
        assertArrayEquals(cbz, awaitImported(appServer, "Big.cbz").readBytes())
    }

    /** Opens the library on [record]'s shelf, selects Big.cbz and imports it. */
    private fun importBigCbz(record: RemoteSourceRecord): LocalLibraryActivity {
        val source = RemoteSourceManager.add(record)
        val library = Robolectric.buildActivity(
            LocalLibraryActivity::class.java,
            Intent().putExtra(LocalLibraryActivity.EXTRA_SELECT_REMOTE_SOURCE, source.sourceId),
        ).setup().get()
        // The import is recorded on the app server, so sign-in has to finish before Import is
        // tapped.
        awaitSignedIn()
        val grid = library.findViewById<RecyclerView>(R.id.recyclerView)
        // Big.cbz must be the only row before it is tapped, since rowView finds rows by their
        // text.
        waitUntil { rowTexts(grid, R.id.gridTitle) == listOf("Big.cbz") }
        rowView(grid, R.id.gridTitle, "Big.cbz").performClick()
        // The overlay's Import button starts the download, and this method returns without waiting
        // for it.
        library.findViewById<View>(R.id.remoteImportOverlay).findViewById<View>(R.id.btnImport).performClick()
        return library
    }
}
