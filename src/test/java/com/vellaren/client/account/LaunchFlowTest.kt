package com.vellaren.client.account

import com.vellaren.client.waitUntil
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.vellaren.client.R
import com.vellaren.client.network.ApiSession
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.ui.main.BeginnerGuideActivity
import com.vellaren.client.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** First start: consent, silent login, member info, the guide once, update offers. */
@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest : AccountFlow() {
    @Test
    fun disagreeClosesAppAndSendsNothing() {
        val activity = launch(agree = false).get()
        Thread.sleep(300)
        assertTrue(activity.isFinishing)
        assertTrue(server.consumers().isEmpty())
        assertEquals("", ApiSession.token)
    }

    @Test
    fun agreeLogsInAndShowsGuideOnce() {
        val activity = launch().get()
        val consumer = server.consumers().single()
        assertEquals(consumer.token, ApiSession.token)
        val guideIntent = shadowOf(activity).nextStartedActivity
        assertEquals(BeginnerGuideActivity::class.java.name, guideIntent.component!!.className)

        val guide = Robolectric.buildActivity(BeginnerGuideActivity::class.java, guideIntent).setup().get()
        val step = guide.findViewById<TextView>(R.id.stepText)
        val next = guide.findViewById<TextView>(R.id.nextButton)
        assertEquals("1 / 9", step.text.toString())
        repeat(8) { next.performClick() }
        assertEquals("9 / 9", step.text.toString())
        assertEquals(guide.getString(R.string.guide_start), next.text.toString())
        next.performClick()
        assertTrue(guide.isFinishing)

        // A later member-info fetch (the settings screen) does not bring the guide back.
        val before = ConsumerInfoManager.consumerInfo
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitUntil { ConsumerInfoManager.consumerInfo !== before }
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    private fun updateDialog(): androidx.appcompat.app.AlertDialog {
        waitUntil { latestDialog().findViewById<TextView>(android.R.id.message)?.text == "Faster pages" }
        return latestDialog()
    }

    @Test
    fun optionalUpdateOfferedOnceAndDismissable() {
        useServer(AppServerStandIn(latestVersion = "1.3.0", updateExplain = "Faster pages"))
        val lib = launch()
        val dialog = updateDialog()
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        lib.pause().resume()
        assertSame(dialog, latestDialog())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun forcedUpdateCannotBeSkippedAndReturns() {
        useServer(AppServerStandIn(latestVersion = "1.3.0", minVersion = "1.3.0", updateExplain = "Faster pages"))
        val lib = launch()
        val dialog = updateDialog()
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        press(dialog)
        assertEquals("${server.baseUrl}/download/vellaren-1.3.0.apk", shadowOf(lib.get()).nextStartedActivity.dataString)
        lib.pause().resume()
        assertTrue(latestDialog() !== dialog && latestDialog().isShowing)
    }
}
