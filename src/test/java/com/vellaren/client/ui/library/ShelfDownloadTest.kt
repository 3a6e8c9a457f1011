/*
 * Checks that a failed background download shows as a row on the disk shelf, and that from that
 * row it can be resumed, watched in a progress dialog and deleted. A loopback HttpServer answers
 * 404 while serving is false, so the first attempt fails; once the test sets serving, each GET
 * streams half of a 100 KB body in 8 KB steps and then waits on gate. The gate keeps progress
 * strictly between 0 and 100 percent while the dialog is read, and stopServer opens it before
 * stopping the server.
 */
package com.vellaren.client.ui.library

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.RemoteDownloadManager
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Background download rows on the disk shelf, fed by a WebDAV-style GET server on loopback. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShelfDownloadTest : ShelfTestBase() {
    private lateinit var server: HttpServer
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    @Volatile private var serving = false
    /**
     * Opened only in stopServer; until then the handler blocks at most 10 s on await.
     */
    private val gate = CountDownLatch(1)
    private lateinit var body: ByteArray

    @Before
    fun startServer() {
        // 102400 bytes of a repeating byte pattern.
        body = ByteArray(100 * 1024) { it.toByte() }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            if (!serving) {
                ex.sendResponseHeaders(404, -1)
            } else {
                // Half the file in steps, then hold the rest until the test lets it go.
                ex.sendResponseHeaders(200, body.size.toLong())
                // half = 51200: offsets 0, 8192, ..., 49152 give six full 8 KB writes and a last
                // one of 51200 - 49152 = 2048 bytes, each flushed and followed by 150 ms.
                val half = body.size / 2
                // A failed write, such as when the client closes the connection on delete, is
                // caught so ex.close() still runs.
                runCatching {
                    for (off in 0 until half step 8192) {
                        ex.responseBody.write(body, off, minOf(8192, half - off)); ex.responseBody.flush()
                        Thread.sleep(150)
                    }
                    gate.await(10, TimeUnit.SECONDS)
                    ex.responseBody.write(body, half, body.size - half)
                }
            }
            ex.close()
        }
        server.start()
    }

    @After
    fun stopServer() {
        gate.countDown()
        server.stop(0)
    }

    private fun dialogRow(): View =
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.taskContainer).getChildAt(0)

    @Test
    fun failedDownloadRowOpensLiveProgressResumesAndDeletes() {
        val base = "http://127.0.0.1:${server.address.port}/"
        val source = RemoteSourceManager.add(RemoteSourceRecord("NAS", RemoteSourceType.WEBDAV, base, "/", "u", "p"))
        // Enqueued before launch while the server still answers 404, so the shelf first shows the
        // task as failed.
        RemoteDownloadManager.enqueue(source, listOf(ComicLibraryManager.WebDAVImportItem("/Big.cbz", "Big.cbz", URL(base + "Big.cbz"))))
        launch()
        waitUntil { rows().singleOrNull()?.shownText(R.id.badge) == "Failed" }
        assertEquals("Big.cbz", title(rows()[0]))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)

        serving = true
        // With serving on, tapping the failed row resumes the task and opens its progress dialog.
        rows()[0].performClick()
        waitUntil { (dialogRow().findViewById<ProgressBar>(R.id.progressBar).progress) in 1..99 }
        assertEquals("Big.cbz", dialogRow().findViewById<TextView>(R.id.fileName).text)
        assertEquals("Downloading", dialogRow().findViewById<TextView>(R.id.statusText).text)
        // The "100 KB" total follows the Content-Length of 102400 bytes.
        assertTrue(dialogRow().findViewById<TextView>(R.id.sizeText).text.endsWith("/ 100 KB"))
        assertEquals("Downloading", rows()[0].shownText(R.id.badge))

        val progressDialog = ShadowDialog.getLatestDialog()
        // Deleting from the dialog asks for confirmation; after it no task remains, the dialog
        // closes, the shelf is empty and Incoming holds no .part file.
        dialogRow().findViewById<View>(R.id.btnDelete).performClick()
        idle()
        confirmDialog()
        assertTrue(RemoteDownloadManager.allTasks().isEmpty())
        assertTrue(!progressDialog.isShowing)
        assertEmptyShelf("No comics yet. Tap + to import some.")
        assertTrue(File(app.filesDir, "Incoming").listFiles().orEmpty().none { it.name.contains(".part") })
    }
}
