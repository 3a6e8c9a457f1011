package com.vellaren.client.remote

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.network.ApiSession
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.tool.PrivacyConsentStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.time.Duration
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Static files over HTTP on 127.0.0.1 for the OPDS tests (feeds and the books they link), with
 * HEAD, Range (206) and a one-shot cut: a path in [cutOnce] sends half its body, then drops the line.
 * A path in [ignoreRange] answers 200 with its whole body; one in [redirects] answers 302 to its target.
 */
class OpdsTestServer : AutoCloseable {
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val cutOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val ignoreRange: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val redirects = ConcurrentHashMap<String, String>()
    /** "METHOD path Range" of each request. */
    val log = CopyOnWriteArrayList<String>()
    private val pool = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> runCatching { serve(ex) }; ex.close() }
        executor = pool
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val range = ex.requestHeaders.getFirst("Range")
        log += "${ex.requestMethod} $path $range"
        redirects[path]?.let { ex.responseHeaders.add("Location", it); return ex.sendResponseHeaders(302, -1) }
        val (type, body) = files[path] ?: return ex.sendResponseHeaders(404, -1)
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", body.size.toString())
            return ex.sendResponseHeaders(200, -1)
        }
        val m = range?.takeIf { path !in ignoreRange }?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (m != null) {
            val from = m.groupValues[1].toInt()
            val to = minOf(m.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, body.size - 1)
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            ex.sendResponseHeaders(206, (to - from + 1).toLong())
            ex.responseBody.write(body, from, to - from + 1)
        } else {
            ex.sendResponseHeaders(200, body.size.toLong())
            val cut = cutOnce.remove(path)
            ex.responseBody.write(body, 0, if (cut) body.size / 2 else body.size)
            ex.responseBody.flush()
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }
}

fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Lays [rv] out and returns the text of view [id] in each row. */
fun rowTexts(rv: RecyclerView, id: Int): List<String> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1000, 4000)
    return (0 until (rv.adapter?.itemCount ?: 0)).map {
        rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString().replace("\u200B", "")
    }
}

fun rowView(rv: RecyclerView, id: Int, text: String): View =
    rv.findViewHolderForAdapterPosition(rowTexts(rv, id).indexOf(text))!!.itemView

/**
 * The app server stand-in, with privacy consent given so the library signs in to it: an import is
 * recorded there, and rolled back when it can't be.
 */
fun startAppServer(): AppServerStandIn = AppServerStandIn().also {
    System.setProperty("vellaren.api.baseUrl", it.start())
    PrivacyConsentStore.setAgreed(RuntimeEnvironment.getApplication())
}

fun stopAppServer(server: AppServerStandIn) {
    server.stop()
    System.clearProperty("vellaren.api.baseUrl")
}

/** Waits for the library's sign-in to the app server, which runs a second after launch. */
fun awaitSignedIn() = waitUntil { ApiSession.token.isNotEmpty() }

/** Waits until [name] is imported and recorded on the app server; returns the library's file. */
fun awaitImported(server: AppServerStandIn, name: String): File {
    waitUntil { server.consumers().any { name in server.importRecords(it.accountNum) } }
    val comic = ComicLibraryManager.comics.single { it.filePath.endsWith("/$name") }
    return File(RuntimeEnvironment.getApplication().filesDir, comic.filePath)
}

fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
}.toByteArray()

/** A PNG of one colour. */
fun png(rgb: Int, w: Int = 60, h: Int = 90): ByteArray = ByteArrayOutputStream().also { out ->
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, rgb)
    ImageIO.write(img, "png", out)
}.toByteArray()
