package com.vellaren.client.remote

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.SMBClient
import com.vellaren.client.ui.library.LocalLibraryActivity
import com.vellaren.client.ui.remote.RemoteBrowseActivity
import com.vellaren.client.ui.remote.RemoteSourceFormActivity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** SMB sources against Debian's smbd (plus samba-dcerpcd for share listing) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SmbSourceTest {
    companion object {
        /**
         * The account is created both as a Unix user and in the passdb, and the form and SMBClient
         * sign in with this pair.
         */
        private const val USER = "vellarensmb"
        private const val PASS = "s3cret-pw"
        // jcifs-ng lists shares over DCERPC on the default port only, so smbd takes 445 (needs root).
        private const val port = 445
        /**
         * Set in startSamba. The tests read files under share to compare them with what was
         * imported.
         */
        private lateinit var dir: File
        private lateinit var share: File
        /**
         * The started daemons, stopped in reverse order in stopSamba.
         */
        private val procs = mutableListOf<Process>()

        @BeforeClass @JvmStatic
        fun startSamba() {
            // The temporary folder is made readable and traversable by everyone so that smbd,
            // reading as USER, can reach the share inside it.
            dir = Files.createTempDirectory("smbtest").toFile().apply { setReadable(true, false); setExecutable(true, false) }
            share = File(dir, "share")
            // The share's layout is books/ holding sub/, Vol 1.cbz and page.png, with notes.txt at
            // the root. Listings show them in case-insensitive name order: page.png, sub, Vol
            // 1.cbz.
            File(share, "books/sub").mkdirs()
            File(share, "books/Vol 1.cbz").writeBytes(zipOf("p1.txt" to "page".toByteArray()))
            File(share, "books/page.png").writeBytes(png(0x336699))
            File(share, "notes.txt").writeText("x")
            // One folder for each state path in the config, all kept under dir so that deleting
            // dir removes them.
            val dirs = listOf("private", "lock", "state", "cache", "pid", "ncalrpc").associateWith { File(dir, it).apply { mkdirs() } }
            val conf = File(dir, "smb.conf")
            // Loopback only, on port 445, with NetBIOS off and SMB2 as the lowest protocol. No
            // guest mapping, so a wrong password is refused. The read-only share comics is open to
            // USER alone.
            conf.writeText(
                """
                [global]
                workgroup = WORKGROUP
                server role = standalone server
                interfaces = lo 127.0.0.1
                bind interfaces only = yes
                smb ports = $port
                disable netbios = yes
                server min protocol = SMB2_02
                map to guest = Never
                load printers = no
                printcap name = /dev/null
                disable spoolss = yes
                rpc start on demand helpers = no
                log file = ${dir.path}/log.%m
                passdb backend = tdbsam:${dirs["private"]}/passdb.tdb
                private dir = ${dirs["private"]}
                lock directory = ${dirs["lock"]}
                state directory = ${dirs["state"]}
                cache directory = ${dirs["cache"]}
                pid directory = ${dirs["pid"]}
                ncalrpc dir = ${dirs["ncalrpc"]}
                [comics]
                path = ${share.path}
                read only = yes
                valid users = $USER
                """.trimIndent(),
            )
            // The share's files are read as this Unix user; exit code 9 means it already exists.
            ProcessBuilder("useradd", "-M", "-s", "/usr/sbin/nologin", USER).redirectErrorStream(true).redirectOutput(File(dir, "useradd.out")).start().waitFor()
            // With -s, smbpasswd reads the password from stdin, once and then again as
            // confirmation, and -a adds USER to the passdb. A non-zero exit fails setup and shows
            // the tool's output.
            val pw = ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", USER).redirectErrorStream(true).start()
            pw.outputStream.use { it.write("$PASS\n$PASS\n".toByteArray()) }
            check(pw.waitFor() == 0) { pw.inputStream.bufferedReader().readText() }
            // setsid: on exit smbd signals its whole process group, which must not be the JVM's.
            for (cmd in listOf("/usr/libexec/samba/samba-dcerpcd --foreground --libexec-rpcds", "smbd --foreground --no-process-group")) {
                // Each log file is named after the binary, the text after the last slash and
                // before the first space, giving samba-dcerpcd.out and smbd.out.
                procs += ProcessBuilder(listOf("setsid") + cmd.split(" ") + listOf("-s", conf.path))
                    .redirectErrorStream(true).redirectOutput(File(dir, cmd.substringAfterLast('/').substringBefore(' ') + ".out")).start()
            }
            val end = System.currentTimeMillis() + 20_000
            // Polls for up to 20 seconds until a TCP connect to the port succeeds.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "smbd did not start" }
                Thread.sleep(50)
            }
        }

        @AfterClass @JvmStatic
        fun stopSamba() {
            // The descendants are stopped before the setsid process itself, and each process is
            // awaited before the temporary folder is deleted.
            for (p in procs.reversed()) {
                p.toHandle().descendants().forEach { it.destroy() }
                p.destroy()
                p.waitFor()
            }
            dir.deleteRecursively()
        }
    }

    private val appServer = startAppServer()

    @After fun stopAppServer() = stopAppServer(appServer)

    /** Fills the SMB form (name, host, share, user, password), taps Connect, returns the form. */
    private fun submitForm(host: String, share: String, pass: String): RemoteSourceFormActivity {
        val form = Robolectric.buildActivity(RemoteSourceFormActivity::class.java, Intent().putExtra("sourceType", "smb")).setup().get()
        val fields = form.findViewById<LinearLayout>(R.id.fieldsLayout)
        // The SMB form's fields in order: name, host, share, user, password.
        listOf("NAS", host, share, USER, pass).forEachIndexed { i, v -> fields.getChildAt(i).findViewById<EditText>(R.id.fieldInput).setText(v) }
        form.findViewById<View>(R.id.btnConnect).performClick()
        return form
    }

    @Test
    fun addSmbSourcePickShareBrowseAndImport() {
        val form = submitForm("smb://127.0.0.1", "", PASS)
        var next: Intent? = null
        waitUntil { shadowOf(form).nextStartedActivity?.also { next = it } != null }
        // IPC$ is hidden from the share list.
        assertEquals(listOf("comics"), next!!.getStringArrayExtra("shareNames")!!.toList())

        val browse = Robolectric.buildActivity(RemoteBrowseActivity::class.java, next).setup().get()
        val rows = browse.findViewById<RecyclerView>(R.id.recyclerView)
        // Picking the share lists its root folder.
        rowView(rows, R.id.title, "comics").performClick()
        waitUntil { rowTexts(rows, R.id.title) == listOf("books", "notes.txt") }
        rowView(rows, R.id.title, "books").performClick()
        waitUntil { rowTexts(rows, R.id.title) == listOf("page.png", "sub", "Vol 1.cbz") }
        assertEquals("/books", browse.findViewById<TextView>(R.id.pathLabel).text)
        browse.findViewById<View>(R.id.btnSelectPath).performClick()
        val saved = RemoteSourceManager.sources.single()
        assertEquals(listOf("127.0.0.1", "comics", "/books"), listOf(saved.host, saved.share, saved.path))

        val library = Robolectric.buildActivity(LocalLibraryActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        awaitSignedIn()
        val grid = library.findViewById<RecyclerView>(R.id.recyclerView)
        // The library lists all three entries of /books, including the subfolder and the image.
        waitUntil { grid.adapter?.itemCount == 3 && rowTexts(grid, R.id.gridTitle) == listOf("page.png", "sub", "Vol 1.cbz") }
        // The image's cover is read over SMB by path and announced by the cover broadcast.
        waitUntil { (rowView(grid, R.id.gridTitle, "page.png").findViewById<ImageView>(R.id.cover).drawable as? BitmapDrawable)?.bitmap?.height == 420 }
        rowView(grid, R.id.gridTitle, "Vol 1.cbz").performClick()
        library.findViewById<View>(R.id.remoteImportOverlay).findViewById<View>(R.id.btnImport).performClick()
        assertArrayEquals(File(share, "books/Vol 1.cbz").readBytes(), awaitImported(appServer, "Vol 1.cbz").readBytes())
    }

    @Test
    fun wrongPasswordAndMissingHostShowTheirErrors() {
        val app = RuntimeEnvironment.getApplication()
        // The form has no share, and with a wrong password the sign-in fails, which must produce
        // the auth error toast.
        submitForm("127.0.0.1", "", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.remote_smb_error_auth), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // Opens a socket on a free port and closes it at once, so nothing listens there and the
        // connection fails with the host error.
        val closed = ServerSocket(0).use { it.localPort }
        submitForm("127.0.0.1:$closed", "comics", PASS)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.remote_smb_error_host), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadResumesAfterTheBytesAlreadyOnDisk() {
        // The port is given inside host, and the username and password are the same ones the
        // daemons were set up with.
        val source = RemoteSourceRecord("NAS", RemoteSourceType.SMB, host = "127.0.0.1:$port", share = "comics", path = "/", username = USER, password = PASS)
        val whole = File(share, "books/Vol 1.cbz").readBytes()
        val dest = File(RuntimeEnvironment.getApplication().cacheDir, "part.cbz")
        // dest holds the first 10 correct bytes followed by "garbage". With offset 10 the download
        // writes from byte 10 on, and the result must equal the whole file with the garbage
        // replaced.
        dest.writeBytes(whole.copyOf(10) + "garbage".toByteArray())
        var last = 0L
        // The callback's first argument is the byte count so far, and its last call must report
        // the full size.
        val out = runBlocking { SMBClient(source).download("/books/Vol 1.cbz", dest, 10L, whole.size.toLong()) { got, _ -> last = got } }
        assertArrayEquals(whole, out.getOrThrow().readBytes())
        assertEquals(whole.size.toLong(), last)
    }
}
