/*
 * The start command (host part, not app code): opens the app the way a user does, under
 * Robolectric as the Android host. The manifest's App is created by Robolectric, the launcher
 * activity is resolved from the package manager and started with a MAIN/LAUNCHER intent, the
 * app-server stand-in (stubs/appserver) runs on loopback with BASE_URL pointed at it, and the
 * privacy consent dialog is answered "Agree". Then it prints the texts the screen shows and saves
 * a PNG of the window to target/start-app.png. It creates no comics or settings of its own.
 *
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (the name does not end in Test, so a plain `mvn -B test` leaves it out).
 */
package com.vellaren.client.stubs

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vellaren.client.stubs.appserver.AppServerStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class StartApp {
    private val server = AppServerStandIn()

    @Before
    fun startServer() {
        System.setProperty("vellaren.api.baseUrl", server.start())
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("vellaren.api.baseUrl")
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        println("Launcher: ${activityClass.name}")
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        idle(Duration.ofMillis(200))

        val consent = ShadowDialog.getLatestDialog()
        if (consent != null && consent.isShowing) {
            println("-- dialog --")
            texts(consent.window!!.decorView).forEach { println("  $it") }
            consent.findViewById<View>(android.R.id.button1).performClick()
            println("-> answered: Agree")
        }
        // The app checks version and signs in 1 s after consent; let those answers arrive.
        idle(Duration.ofSeconds(2))
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && server.consumers().none { it.infoFetched }) idle(Duration.ofMillis(50))
        idle(Duration.ofMillis(300))
        println("App server: ${server.baseUrl}, consumers ${server.consumers().map { it.accountNum }}")

        val decor = activity.window.decorView
        println("-- screen: ${activity.javaClass.simpleName} --")
        texts(decor).forEach { println("  $it") }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { d ->
            println("-- dialog --")
            texts(d.window!!.decorView).forEach { println("  $it") }
        }

        if (decor.width == 0) {
            val dm = activity.resources.displayMetrics
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY),
            )
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start-app.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${decor.width}x${decor.height} window: $png")
    }

    private fun idle(d: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(d)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.replace("\u200B", "")?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
