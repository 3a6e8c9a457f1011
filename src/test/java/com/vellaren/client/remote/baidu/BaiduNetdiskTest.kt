package com.vellaren.client.remote.baidu

import com.vellaren.client.waitUntil
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.RemoteCoverFetcher
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.stubs.baidu.BaiduNetdiskStandIn
import com.vellaren.client.tool.BaiduAuthPack
import com.vellaren.client.tool.BaiduDriveClient
import com.vellaren.client.tool.BaiduDriveConfig
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.tool.PrivacyConsentStore
import com.vellaren.client.ui.library.LocalLibraryActivity
import com.vellaren.client.ui.reader.ComicReaderActivity
import com.vellaren.client.ui.remote.AddRemoteSourceActivity
import com.vellaren.client.ui.remote.RemoteBrowseActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Baidu Netdisk sources (issue 5) against the netdisk stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class BaiduNetdiskTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var drive: BaiduNetdiskStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startDrive() {
        val root = tmp.newFolder("drive")
        File(root, "comics/sub").mkdirs()
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        ZipOutputStream(File(root, "comics/a.cbz").outputStream()).use {
            for (i in 1..2) { it.putNextEntry(ZipEntry("00$i.png")); it.write(png); it.closeEntry() }
        }
        File(root, "comics/cover.png").writeBytes(png)
        File(root, "comics/sub/b.cbz").writeBytes(File(root, "comics/a.cbz").readBytes())
        File(root, "comics/notes.txt").writeText("not a comic")
        drive = BaiduNetdiskStandIn(root)
        drive.start()
        drive.applySystemProperties()
        PrivacyConsentStore.setAgreed(app)
    }

    @After
    fun stopDrive() {
        drive.stop()
        BaiduNetdiskStandIn.clearSystemProperties()
    }

    private fun laidOut(rv: RecyclerView): RecyclerView = rv.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 4000)
    }

    private fun rowTitled(rv: RecyclerView, id: Int, title: String): View =
        (0 until laidOut(rv).childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView?>(id)?.text?.toString()?.replace("\u200B", "") == title }

    /** A source saved as the add flow leaves it: signed in at the stand-in, shelf at [path]. */
    private fun signedInSource(path: String = "/comics"): RemoteSourceRecord {
        val pack = runBlocking { BaiduDriveClient.exchangeToken(drive.issueCode(BaiduDriveConfig.redirectURI)).getOrThrow() }
        return RemoteSourceManager.add(BaiduDriveClient.finalizeShelfRecord(BaiduDriveClient.makeRecord(pack), path))
    }

    private fun openShelf(name: String): LocalLibraryActivity {
        val library = Robolectric.buildActivity(LocalLibraryActivity::class.java).setup().get()
        val menu = library.findViewById<LinearLayout>(R.id.shelfList)
        (0 until menu.childCount).map { menu.getChildAt(it) as LinearLayout }
            .first { (it.getChildAt(1) as TextView).text == name }.performClick()
        return library
    }

    private fun gridTitles(library: LocalLibraryActivity): List<String> {
        val grid = laidOut(library.findViewById(R.id.recyclerView))
        return (0 until (grid.adapter?.itemCount ?: 0)).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.gridTitle).text.toString().replace("\u200B", "")
        }
    }

    @Test
    fun addSourceThroughBaiduSignIn() {
        val add = Robolectric.buildActivity(AddRemoteSourceActivity::class.java).setup()
        rowTitled(add.get().findViewById(R.id.recyclerView), R.id.title, app.getString(R.string.remote_baidu)).performClick()
        // The test plays the browser: it follows the Custom Tab's authorize URL without redirects.
        val authorize = shadowOf(add.get()).nextStartedActivity.data!!
        val signIn = URL(authorize.toString()).openConnection() as HttpURLConnection
        signIn.instanceFollowRedirects = false
        assertEquals(302, signIn.responseCode)
        val redirect = Uri.parse(signIn.getHeaderField("Location"))
        assertTrue(redirect.toString().startsWith("vellaren://baidu/callback?code="))
        add.newIntent(Intent(Intent.ACTION_VIEW, redirect))

        var browseIntent: Intent? = null
        waitUntil { shadowOf(add.get()).nextStartedActivity?.also { browseIntent = it } != null }
        val browse = Robolectric.buildActivity(RemoteBrowseActivity::class.java, browseIntent).setup().get()
        val rows = browse.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (rows.adapter?.itemCount ?: 0) > 0 }
        rowTitled(rows, R.id.title, "comics").performClick()
        waitUntil { browse.findViewById<TextView>(R.id.pathLabel).text == "/comics" && rows.adapter!!.itemCount == 4 }
        browse.findViewById<View>(R.id.btnSelectPath).performClick()

        val saved = RemoteSourceManager.sources.single()
        assertEquals(RemoteSourceType.BAIDU, saved.sourceType)
        assertEquals("standin_user", saved.name)
        assertEquals("/comics", saved.path)
        assertEquals(LocalLibraryActivity::class.java.name, shadowOf(browse).nextStartedActivity.component!!.className)
    }

    @Test
    fun browseShelfWithCovers() {
        val source = signedInSource()
        val library = openShelf(source.name)
        // Folders and comics only; the image file gets its own picture as cover.
        waitUntil { gridTitles(library).toSet() == setOf("sub", "a.cbz", "cover.png") }
        waitUntil { RemoteCoverFetcher.cachedImage(source.sourceId, "/comics/cover.png") != null }
        rowTitled(library.findViewById(R.id.recyclerView), R.id.gridTitle, "sub").performClick()
        waitUntil { gridTitles(library) == listOf("b.cbz") }
        assertEquals("/comics/sub", library.findViewById<TextView>(R.id.remotePathLabel).text)
    }

    @Test
    fun importedComicOpensInReader() {
        val server = AppServerStandIn()
        System.setProperty("vellaren.api.baseUrl", server.start())
        try {
            val source = signedInSource()
            val library = openShelf(source.name)
            // The app signs in to the app server a second after launch; imports are recorded there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitUntil { ConsumerInfoManager.consumerInfo.accountNum.isNotEmpty() }
            waitUntil { "a.cbz" in gridTitles(library) }
            rowTitled(library.findViewById(R.id.recyclerView), R.id.gridTitle, "a.cbz").performClick()
            library.findViewById<View>(R.id.remoteImportOverlay).findViewById<View>(R.id.btnImport).performClick()
            waitUntil { server.importRecords(ConsumerInfoManager.consumerInfo.accountNum).isNotEmpty() }
            assertEquals(listOf("a.cbz"), server.importRecords(ConsumerInfoManager.consumerInfo.accountNum))
            val comic = ComicLibraryManager.comics.single { it.filePath.endsWith("a.cbz") }

            library.onBackPressedDispatcher.onBackPressed()
            waitUntil { gridTitles(library).isNotEmpty() }
            laidOut(library.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val readerIntent = shadowOf(library).nextStartedActivity
            assertEquals(comic.itemId, readerIntent.getStringExtra("item_id"))
            val reader = Robolectric.buildActivity(ComicReaderActivity::class.java, readerIntent).setup().get()
            val pager = reader.findViewById<ViewPager2>(R.id.viewPager)
            val scroll = reader.findViewById<RecyclerView>(R.id.scrollList)
            waitUntil { (pager.adapter?.itemCount ?: scroll.adapter?.itemCount ?: 0) == 2 }
            assertTrue(!reader.isFinishing)
        } finally {
            server.stop()
            System.clearProperty("vellaren.api.baseUrl")
        }
    }

    @Test
    fun refusedTokenAsksToSignInAgain() {
        // A source whose tokens the service no longer accepts.
        val source = RemoteSourceManager.add(
            BaiduDriveClient.makeRecord(BaiduAuthPack("122.revoked", "121.revoked", 2592000, "Old"))
                .copy(path = "/comics"),
        )
        openShelf(source.name)
        val message = app.getString(R.string.remote_baidu_token_failed)
        waitUntil { ShadowToast.showedToast(message) }
    }
}
