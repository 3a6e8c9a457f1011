package com.vellaren.client.remote

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.OPDSClient
import com.vellaren.client.tool.RemoteSizeFormat
import com.vellaren.client.ui.library.LocalLibraryActivity
import com.vellaren.client.ui.remote.RemoteBrowseActivity
import com.vellaren.client.ui.remote.RemoteSourceFormActivity
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An OPDS catalogue: an OPDS 2 JSON navigation feed leading to an OPDS 1 Atom acquisition feed. */
@RunWith(RobolectricTestRunner::class)
class OpdsCatalogueTest {
    private val server = OpdsTestServer()
    private val appServer = startAppServer()

    @After fun stop() {
        server.close()
        stopAppServer(appServer)
    }

    @Test
    fun addBrowseAndImportFromCatalogue() {
        // A CBZ holding one entry of 3000 zero bytes. The shelf badge for Vol 1 shows its zipped
        // size, cbz.size, not 3000.
        val cbz = zipOf("p1.txt" to ByteArray(3000))
        // The navigation feed also has a search link, but only the Comics acquisition link becomes
        // a row.
        server.files["/opds/v2/catalog"] = "application/opds+json" to """
            {"metadata": {"title": "Komga"}, "navigation": [
              {"title": "Search", "href": "/opds/search", "rel": "search"},
              {"title": "Comics", "href": "/opds/v1.2/comics", "type": "application/atom+xml;profile=opds-catalog;kind=acquisition"}]}
            """.toByteArray()
        // Vol 1's href is relative and resolves against the feed path to
        // /opds/v1.2/files/vol1.cbz. Vol 2 points to a path the server answers with 404, but it
        // carries length="2048", which is the size its badge shows.
        server.files["/opds/v1.2/comics"] = "application/atom+xml" to """
            <feed xmlns="http://www.w3.org/2005/Atom"><title>Comics</title>
              <entry><title>Vol 1</title>
                <link rel="http://opds-spec.org/acquisition" type="application/vnd.comicbook+zip" href="files/vol1.cbz"/></entry>
              <entry><title>Vol 2</title>
                <link rel="http://opds-spec.org/acquisition" type="application/vnd.comicbook+zip" href="/missing.cbz" length="2048"/></entry>
            </feed>
            """.toByteArray()
        server.files["/opds/v1.2/files/vol1.cbz"] = "application/vnd.comicbook+zip" to cbz

        val form = Robolectric.buildActivity(RemoteSourceFormActivity::class.java, Intent().putExtra("sourceType", "opds")).setup().get()
        val fields = form.findViewById<LinearLayout>(R.id.fieldsLayout)
        // A bare host gets http://, and /opds/v2 is Komga's catalogue at /opds/v2/catalog.
        listOf("Komga", server.base.removePrefix("http://") + "/opds/v2/").forEachIndexed { i, v ->
            fields.getChildAt(i).findViewById<EditText>(R.id.fieldInput).setText(v)
        }
        form.findViewById<View>(R.id.btnConnect).performClick()
        var next: Intent? = null
        // Connect starts the browse activity asynchronously, so the test polls for the next
        // started intent and keeps it to build RemoteBrowseActivity.
        waitUntil { shadowOf(form).nextStartedActivity?.also { next = it } != null }

        val browse = Robolectric.buildActivity(RemoteBrowseActivity::class.java, next).setup().get()
        val rows = browse.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { rowTexts(rows, R.id.title) == listOf("Comics") }
        rowView(rows, R.id.title, "Comics").performClick()
        // Each title gains the extension of its acquisition link's type, so "Vol 1" is listed as
        // "Vol 1.cbz".
        waitUntil { rowTexts(rows, R.id.title) == listOf("Vol 1.cbz", "Vol 2.cbz") }
        assertEquals("/opds/v1.2/comics", browse.findViewById<TextView>(R.id.pathLabel).text)
        browse.findViewById<View>(R.id.btnSelectPath).performClick()
        val saved = RemoteSourceManager.sources.single()
        // The saved record holds the catalogue URL, completed to /opds/v2/catalog, as baseURL, and
        // the acquisition feed's full URL as path.
        assertEquals(listOf("${server.base}/opds/v2/catalog", "${server.base}/opds/v1.2/comics"), listOf(saved.baseURL, saved.path))

        // The intent started by Select Path opens the library on the source that was just saved.
        val library = Robolectric.buildActivity(LocalLibraryActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        // The import is recorded on the app server, so the library has to be signed in before the
        // grid is used.
        awaitSignedIn()
        val grid = library.findViewById<RecyclerView>(R.id.recyclerView)
        // Vol 1's feed gives no length, so its size comes from a HEAD request.
        val sizes = listOf(RemoteSizeFormat.text(cbz.size.toLong(), true), RemoteSizeFormat.text(2048, true))
        waitUntil { rowTexts(grid, R.id.gridTitle).size == 2 && rowTexts(grid, R.id.badge) == sizes }
        // The logged Range is "null" because the HEAD request sent no Range header.
        assertTrue("HEAD /opds/v1.2/files/vol1.cbz null" in server.log)

        rowView(grid, R.id.gridTitle, "Vol 1.cbz").performClick()
        library.findViewById<View>(R.id.remoteImportOverlay).findViewById<View>(R.id.btnImport).performClick()
        // The import counts as done once the app server has a record of it, and the stored file
        // must equal the served bytes exactly.
        assertArrayEquals(cbz, awaitImported(appServer, "Vol 1.cbz").readBytes())
    }

    /**
     * A client whose base is the feed URL and whose path is "/", so list("/") reads /feed.
     */
    private fun client() = OPDSClient(RemoteSourceRecord("Catalogue", RemoteSourceType.OPDS, "${server.base}/feed", "/"))

    @Test
    fun titleWithAPeriodGetsItsFormatsExtension() {
        server.files["/feed"] = "application/atom+xml" to """
            <feed xmlns="http://www.w3.org/2005/Atom"><entry><title>Vol. 3</title>
              <link rel="http://opds-spec.org/acquisition" type="application/vnd.comicbook+zip" href="/files/v3"/></entry></feed>
            """.toByteArray()
        // "Vol. 3" already contains a period, yet it still gains ".cbz", so the text after the
        // period is not taken as an extension.
        assertEquals(listOf("Vol. 3.cbz"), runBlocking { client().list("/") }.getOrThrow().map { it.name })
    }

    @Test
    fun rangeReadFromAServerThatSendsTheWholeFile() {
        val book = ByteArray(100) { it.toByte() }
        server.files["/files/book.cbz"] = "application/vnd.comicbook+zip" to book
        // With ignoreRange set, the server answers 200 with all 100 bytes, so the client has to
        // cut bytes 40 to 49 out of the full body itself.
        server.ignoreRange += "/files/book.cbz"
        val slice = runBlocking { client().fetchRange(URL("${server.base}/files/book.cbz"), 40, 10) }.getOrThrow()
        assertArrayEquals(book.copyOfRange(40, 50), slice)
    }
}
