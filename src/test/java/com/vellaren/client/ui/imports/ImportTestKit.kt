package com.vellaren.client.ui.imports

import android.os.Looper
import com.vellaren.client.network.ApiSession
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.tool.PrivacyConsentStore
import com.vellaren.client.ui.library.LocalLibraryActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared setup of the import tests: the app server stand-in, consent, and the library signed in. */
object ImportTestKit {
    fun startAppServer(server: AppServerStandIn) {
        System.setProperty("vellaren.api.baseUrl", server.start())
        PrivacyConsentStore.setAgreed(RuntimeEnvironment.getApplication())
    }

    /** Opens the library as the launcher does; after consent it signs in on its own. */
    fun launchLibrary(intent: android.content.Intent? = null): ActivityController<LocalLibraryActivity> =
        Robolectric.buildActivity(LocalLibraryActivity::class.java, intent).setup().also {
            waitFor { ApiSession.token.isNotEmpty() }
        }

    fun records(server: AppServerStandIn): List<String> =
        server.consumers().flatMap { server.importRecords(it.accountNum) }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /** A one-page cbz; [shade] makes each comic's bytes (and md5) its own. */
    fun cbzBytes(shade: Int): ByteArray {
        val png = ByteArrayOutputStream().also {
            val img = BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, shade * 0x102030)
            ImageIO.write(img, "png", it)
        }.toByteArray()
        return ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("001.png"))
                zip.write(png)
                zip.closeEntry()
            }
        }.toByteArray()
    }
}
