/*
 * Drives LocalLibraryActivity and the remote-source screens under Robolectric against a real
 * rclone WebDAV server on a free loopback port, started fresh for each test. startServer builds a
 * small tree under the temporary folder, starts rclone with fixed credentials and blocks until the
 * port accepts connections; stopServer ends the process. Most tests register a source through
 * addSource, launch the activity, then move through it with helpers that read side-menu rows and
 * lay out the grid to read titles. The view helpers read controller, so launch must run before
 * them.
 */
package com.vellaren.client.ui.library

import com.vellaren.client.waitUntil
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.RemoteDownloadManager
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.network.ApiSession
import com.vellaren.client.remote.zipOf
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.tool.AppVersionChecker
import com.vellaren.client.tool.OPDSClient
import com.vellaren.client.tool.PrivacyConsentStore
import com.vellaren.client.tool.WebDAVClient
import com.vellaren.client.ui.remote.AddRemoteSourceActivity
import com.vellaren.client.ui.remote.RemoteBrowseActivity
import com.vellaren.client.ui.remote.RemoteSourceFormActivity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The library's remote shelves against rclone's WebDAV server on loopback. */
@RunWith(RobolectricTestRunner::class)
class RemoteShelfControllerTest {
    /**
     * Holds the served "dav" tree and rclone.log; JUnit deletes it after each test, once
     * stopServer has ended rclone.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Started in startServer and always destroyed and awaited in stopServer.
     */
    private lateinit var server: Process
    private var port = 0
    /**
     * Set only by launch; reading activity before that throws, since the property is lateinit.
     */
    private lateinit var controller: ActivityController<LocalLibraryActivity>
    private val activity get() = controller.get()

    @Before
    fun startServer() {
        // Served tree: /comics holds "a b.cbz", readme.txt, c.png and folder sub, and sub holds
        // one cbz with a non-ASCII name, so the tests cover spaces, Unicode and nesting.
        val root = tmp.newFolder("dav")
        File(root, "comics/sub").mkdirs()
        cbz(File(root, "comics/a b.cbz"))
        cbz(File(root, "comics/sub/漫画-1.cbz"))
        File(root, "comics/readme.txt").writeText("x")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(30, 40, 1), "png", File(root, "comics/c.png"))
        // Binding port 0 lets the OS pick a free port; the socket is closed again so rclone can
        // bind the same number.
        port = ServerSocket(0).use { it.localPort }
        // The user and password match those in addSource and the form test; an empty config file
        // is passed, and rclone's combined output goes to rclone.log in the temp folder.
        server = ProcessBuilder(
            "rclone", "serve", "webdav", root.path, "--addr", "127.0.0.1:$port",
            "--user", "u", "--pass", "p", "--config", "/dev/null",
        ).redirectErrorStream(true).redirectOutput(tmp.newFile("rclone.log")).start()
        // Polls for up to 20 s until a TCP connect succeeds, so no test talks to the server before
        // rclone is listening.
        waitUntil(20_000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    @After
    fun stopServer() {
        // waitFor after destroy makes sure the process has exited before the temp folder holding
        // its files is removed.
        server.destroy()
        server.waitFor()
    }

    /**
     * A minimal cbz: a zip with one text entry and no page image.
     */
    private fun cbz(file: File) = ZipOutputStream(file.outputStream()).use {
        it.putNextEntry(ZipEntry("p1.txt")); it.write("hi".toByteArray()); it.closeEntry()
    }

    /**
     * Points at the server root with path /comics and the credentials rclone was started with;
     * returns what RemoteSourceManager.add returns, whose sourceId renameAndDeleteSource reads.
     */
    private fun addSource(name: String = "NAS") = RemoteSourceManager.add(
        RemoteSourceRecord(name, RemoteSourceType.WEBDAV, "http://127.0.0.1:$port/", "/comics", "u", "p"),
    )

    /**
     * setup() takes the activity through create, start and resume; a null intent is a plain
     * launch, while a passed intent can open a given shelf directly.
     */
    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(LocalLibraryActivity::class.java, intent).setup()
    }

    /**
     * Each side-menu row is a LinearLayout whose second child is its title; first throws when no
     * row has that title, which the tests use as an assertion.
     */
    private fun menuRow(title: String): View {
        val list = activity.findViewById<LinearLayout>(R.id.shelfList)
        return (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
            .first { (it.getChildAt(1) as TextView).text == title }
    }

    /**
     * Depth-first search returning the first EditText under view, used to reach the text field
     * inside a dialog's decor view.
     */
    private fun editIn(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editIn(view.getChildAt(it)) }
        else -> null
    }

    private fun grid() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /** Titles the grid shows, after laying it out. */
    private fun titles(): List<String> {
        // An exact 1000 x 4000 measure and layout makes the RecyclerView bind a holder for every
        // item; without it findViewHolderForAdapterPosition returns null and the !! below throws.
        val rv = grid()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 4000)
        return (0 until (rv.adapter?.itemCount ?: 0)).map {
            // Zero-width spaces in the shown title are stripped so titles compare as plain file
            // names.
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.gridTitle).text.toString().replace("\u200B", "")
        }
    }

    private fun clickItem(title: String) {
        // A missing title gives index -1, so the holder lookup is null and the !! throws.
        val index = titles().indexOf(title)
        grid().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private fun openShelf(name: String = "NAS") {
        menuRow(name).performClick()
        // Done once the adapter has switched to RemoteEntryAdapter and the listing has at least
        // one entry.
        waitUntil(20_000) { grid().adapter is RemoteEntryAdapter && grid().adapter!!.itemCount > 0 }
    }

    @Test
    fun sideMenuListsShelvesAndStartsAddSource() {
        addSource()
        launch()
        val titles = activity.findViewById<LinearLayout>(R.id.shelfList).let { list ->
            (0 until list.childCount).map { ((list.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString() }
        }
        // Order checked: the three built-in shelves, then saved sources, then the add row last.
        assertEquals(listOf("Bookmarks", "Favorites", "Recent", "NAS", "Add remote shelf"), titles)
        menuRow("Add remote shelf").performClick()
        // Only the started intent is checked; the add-source activity itself is not run.
        assertEquals(AddRemoteSourceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun addWebDAVSourceThroughFormAndBrowse() {
        // Form for the webdav type; its field rows are filled in order as name, URL, user and
        // password.
        val form = Robolectric.buildActivity(
            RemoteSourceFormActivity::class.java,
            Intent().putExtra("sourceType", "webdav"),
        ).setup().get()
        val fields = form.findViewById<LinearLayout>(R.id.fieldsLayout)
        val inputs = (0 until fields.childCount).map { fields.getChildAt(it).findViewById<EditText>(R.id.fieldInput) }
        // The URL is given with no trailing slash and no path.
        listOf("Home", "http://127.0.0.1:$port", "u", "p").forEachIndexed { i, v -> inputs[i].setText(v) }
        form.findViewById<View>(R.id.btnConnect).performClick()
        var browseIntent: Intent? = null
        // The form starts the browse activity only after connecting, so the test polls and keeps
        // that intent.
        waitUntil(20_000) { shadowOf(form).nextStartedActivity?.also { browseIntent = it } != null }
        val browse = Robolectric.buildActivity(RemoteBrowseActivity::class.java, browseIntent).setup().get()
        val rows = browse.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil(20_000) { (rows.adapter?.itemCount ?: 0) > 0 }
        // measure(0, 0) passes unspecified specs; layout then fixes 1000 x 2000 so holders exist.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // "comics"
        // Four matches the four entries under /comics in the served tree.
        waitUntil(20_000) { browse.findViewById<TextView>(R.id.pathLabel).text == "/comics" && rows.adapter!!.itemCount == 4 }
        // Selecting the path saves the source; single() also asserts exactly one source was saved.
        browse.findViewById<View>(R.id.btnSelectPath).performClick()
        val saved = RemoteSourceManager.sources.single()
        assertEquals("/comics", saved.path)

        // The intent the browse screen started opens the library straight on the new shelf.
        launch(shadowOf(browse).nextStartedActivity)
        // Three, not four: the library grid leaves out readme.txt.
        waitUntil(20_000) { grid().adapter is RemoteEntryAdapter && grid().adapter!!.itemCount == 3 }
        // At a shelf's root the label shows the source name; inside a folder it shows the path, as
        // checked further down.
        assertEquals("Home", activity.findViewById<TextView>(R.id.remotePathLabel).text)
    }

    @Test
    fun formMasksThePassword() {
        val form = Robolectric.buildActivity(RemoteSourceFormActivity::class.java, Intent().putExtra("sourceType", "webdav")).setup().get()
        val fields = form.findViewById<LinearLayout>(R.id.fieldsLayout)
        // The password is the last field row.
        val pass = fields.getChildAt(fields.childCount - 1).findViewById<EditText>(R.id.fieldInput)
        assertTrue(pass.transformationMethod is android.text.method.PasswordTransformationMethod)
    }

    @Test
    fun browseFoldersOfSavedSource() {
        addSource()
        launch()
        openShelf()
        // readme.txt is not a comic; names come from the PROPFIND hrefs.
        assertEquals(listOf("a b.cbz", "c.png", "sub"), titles())
        waitUntil(20_000) {
            // titles() is called on each pass to re-lay out the grid so the holder at position 1
            // (c.png) exists while its cover loads.
            titles()
            grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.cover).drawable is BitmapDrawable
        }
        clickItem("sub")
        waitUntil(20_000) { titles() == listOf("漫画-1.cbz") }
        assertEquals("/sub", activity.findViewById<TextView>(R.id.remotePathLabel).text)
        // The first back goes up from /sub to the root; the second leaves the remote shelf, which
        // hides the nav row.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil(20_000) { titles() == listOf("a b.cbz", "c.png", "sub") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil(20_000) { grid().adapter !is RemoteEntryAdapter }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.remoteNavRow).visibility)
    }

    @Test
    fun importThreeSelectedComicsIntoLocalLibrary() {
        val appServer = AppServerStandIn()
        System.setProperty("vellaren.api.baseUrl", appServer.start())
        try {
            // Adds a third cbz beside the one set up in startServer, so three files can be
            // selected.
            File(tmp.root, "dav/comics/d.cbz").writeBytes(zipOf("p1.txt" to "d".toByteArray()))
            addSource()
            // Consent is stored before launch, then the test signs in and waits for a session
            // token before importing.
            PrivacyConsentStore.setAgreed(RuntimeEnvironment.getApplication())
            launch()
            AppVersionChecker.requestLogin(activity)
            waitUntil(20_000) { ApiSession.token.isNotEmpty() }
            openShelf()
            val names = listOf("a b.cbz", "c.png", "d.cbz")
            // On the remote grid each tap toggles selection, giving the "3 selected" label checked
            // below.
            names.forEach { clickItem(it) }
            val overlay = activity.findViewById<View>(R.id.remoteImportOverlay)
            assertEquals(View.VISIBLE, overlay.visibility)
            assertEquals("3 selected", overlay.findViewById<TextView>(R.id.selectionCountLabel).text)
            overlay.findViewById<View>(R.id.btnImport).performClick()
            waitUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Imported 3 file(s).", ShadowToast.getTextOfLatestToast())
            // The three downloads finish in parallel; each keeps its record in the index.
            waitUntil(20_000) { RemoteDownloadManager.allTasks().isEmpty() && names.all { File(activity.filesDir, "Library/$it").exists() } }
            ComicLibraryManager.reloadLibrary()
            // Only paths of the imported names are compared, so other library entries do not
            // matter; the names list is already sorted.
            assertEquals(names.map { "Library/$it" }, ComicLibraryManager.comics.map { it.filePath }.filter { it.removePrefix("Library/") in names }.sorted())
        } finally {
            appServer.stop()
            System.clearProperty("vellaren.api.baseUrl")
        }
    }

    @Test
    fun renameAndDeleteSource() {
        val source = addSource()
        launch()
        openShelf()
        // The rename dialog's positive button saves the typed name; its neutral button opens
        // RemoteBrowseActivity to edit the source.
        activity.findViewById<View>(R.id.btnRemoteRename).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editIn(dialog.window!!.decorView)!!.setText("Renamed")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper before the manager is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Renamed", RemoteSourceManager.source(source.sourceId)!!.name)
        // Throws if the menu does not show the new name.
        menuRow("Renamed")

        activity.findViewById<View>(R.id.btnRemoteRename).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(RemoteBrowseActivity::class.java.name, edit.component!!.className)
        assertEquals(source.sourceId, edit.getStringExtra("sourceId"))

        activity.findViewById<View>(R.id.btnRemoteDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the deletion is confirmed the source list is empty and the grid no longer uses the
        // remote adapter.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RemoteSourceManager.sources.isEmpty())
        assertTrue(grid().adapter !is RemoteEntryAdapter)
    }

    @Test
    fun urlPathsKeepUnreservedAndEscapeTheRest() {
        // The space becomes %20, non-ASCII characters become percent-escaped bytes, and '/', '-',
        // '_' and '~' stay as they are.
        assertEquals("/a%20b/%E6%BC%AB-1_~.cbz", WebDAVClient.buildEncodedURLPath("/a b/漫-1_~.cbz"))
        // A host with no scheme gets https and "/dav" before any path; a bare host gets just
        // "/dav".
        assertEquals("https://dav.jianguoyun.com/dav/books", WebDAVClient.normalizeBaseURL("dav.jianguoyun.com/books", ""))
        assertEquals("https://dav.jianguoyun.com/dav", WebDAVClient.normalizeBaseURL("dav.jianguoyun.com", ""))
        // A relative href resolves against the catalog URL's folder; its space is escaped and the
        // query is kept.
        assertEquals(
            URL("http://h/opds/v1.2/series/a%20b?page=2"),
            OPDSClient.resolveURL("series/a b?page=2", URL("http://h/opds/v1.2/catalog")),
        )
    }
}
