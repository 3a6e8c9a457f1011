package com.vellaren.client.ui.imports

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.ComicWiFiTransferManager
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.ui.imports.ImportTestKit.cbzBytes
import com.vellaren.client.ui.imports.ImportTestKit.waitFor
import com.vellaren.client.ui.library.LocalLibraryActivity
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Wi-Fi transfer: the page on port 8888 (reached over 127.0.0.1 only) uploads and manages the library. */
@RunWith(RobolectricTestRunner::class)
class WiFiImportTest {
    private val server = AppServerStandIn()
    private lateinit var library: LocalLibraryActivity
    private lateinit var wifi: ActivityController<WiFiImportActivity>

    @Before
    fun setUp() {
        ServerSocket(8888).close() // the transfer server's fixed port must be free
        ImportTestKit.startAppServer(server)
        library = ImportTestKit.launchLibrary().get()
        library.findViewById<View>(R.id.btnAdd).performClick()
        library.findViewById<View>(R.id.rowWifi).performClick()
        wifi = Robolectric.buildActivity(WiFiImportActivity::class.java, shadowOf(library).nextStartedActivity).setup()
    }

    @After
    fun tearDown() {
        ComicWiFiTransferManager.stop()
        server.stop()
    }

    private fun open(path: String, method: String = "GET") =
        (URL("http://127.0.0.1:8888$path").openConnection() as HttpURLConnection).apply { requestMethod = method }

    private fun text(path: String, method: String = "GET") = open(path, method).inputStream.use { it.readBytes().decodeToString() }

    /** Posts [bytes] the way the page does: multipart/form-data with the batch headers. */
    private fun upload(name: String, bytes: ByteArray): String {
        val boundary = "----vellarenTest"
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").toByteArray() + bytes + "\r\n--$boundary--\r\n".toByteArray()
        val conn = open("/upload", "POST")
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setRequestProperty("x-upload-index", "0")
        conn.setRequestProperty("x-upload-total", "1")
        conn.setRequestProperty("x-upload-name", URLEncoder.encode(name, "UTF-8"))
        conn.outputStream.use { it.write(body) }
        return conn.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun uploadedComicReachesShelfAndIsManagedFromTheBrowser() {
        val name = "Wi-Fi 漫画.cbz"
        val comic = cbzBytes(5)
        // The server waits for the app server's record on the main thread, so the post runs aside.
        val answer = Executors.newSingleThreadExecutor().submit<String> { upload(name, comic) }
        waitFor { answer.isDone }
        // The server posts the session update to the main thread before it answers.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""{"ok":true,"count":1,"error":""}""", answer.get())
        assertEquals(listOf(name), ImportTestKit.records(server))

        val page = wifi.get()
        assertEquals(1, page.findViewById<RecyclerView>(R.id.receivedList).adapter!!.itemCount)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.uploadProgressBox).visibility)
        assertEquals(1000, page.findViewById<ProgressBar>(R.id.uploadProgressBar).progress)
        assertTrue("Wi-Fi 漫画" in ComicLibraryManager.comics.map { it.title })
        assertEquals(ComicLibraryManager.comics.size, library.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        val files = JsonParser.parseString(text("/api/files")).asJsonObject["files"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(name), files.map { it["name"].asString })
        assertEquals(comic.size.toLong(), files[0]["size"].asLong)
        val query = URLEncoder.encode(name, "UTF-8")
        assertArrayEquals(comic, open("/api/download?name=$query").inputStream.use { it.readBytes() })
        assertEquals("""{"ok":true}""", text("/api/files?name=$query", "DELETE"))
        assertEquals("""{"files":[]}""", text("/api/files"))
        assertFalse("Wi-Fi 漫画" in ComicLibraryManager.comics.map { it.title })

        // "Stop and close" finishes the page, which stops the server.
        shadowOf(page).clickMenuItem(1)
        assertTrue(page.isFinishing)
        wifi.pause().stop().destroy()
        assertFalse(ComicWiFiTransferManager.isRunning)
    }

    @Test
    fun pageIsServedWithItsUploadForm() {
        val url = wifi.get().findViewById<TextView>(R.id.urlText).text.toString()
        assertEquals(ComicWiFiTransferManager.serverUrl() ?: wifi.get().getString(R.string.wifi_connect_tip), url)
        if (ComicWiFiTransferManager.serverUrl() != null) { // only with a Wi-Fi/Ethernet address is there a link to copy
            wifi.get().findViewById<View>(R.id.btnCopy).performClick()
            val clipboard = wifi.get().getSystemService(ClipboardManager::class.java)
            assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)
            assertEquals("Address copied.", ShadowToast.getTextOfLatestToast())
        }
        val page = text("/")
        assertTrue(page.contains("<form") && page.contains("multipart/form-data") && page.contains("type=\"file\""))
        assertTrue(listOf("/upload", "x-upload-index", "/api/files", "/api/download?name=", "/logo.png").all { it in page })
        assertEquals("image/png", open("/logo.png").contentType)
    }
}
