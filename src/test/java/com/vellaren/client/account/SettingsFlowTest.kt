/*
 * Exercises the settings screen and the screens reached from it: the member card, the floating
 * customer-service ball, account binding, feedback, the FAQ list, reader preferences, cache
 * clearing and account deletion. Tests that need a consumer on the server call launch() first; the
 * ball, FAQ, reader-settings and cache tests run without it. Each activity is built with
 * Robolectric and fully set up in one call. Background work is awaited with waitUntil before
 * anything is asserted.
 */
package com.vellaren.client.account

import com.vellaren.client.waitUntil
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.ComicReadingTimeStore
import com.vellaren.client.model.ConsumerInfoModel
import com.vellaren.client.network.ApiEncOrDec
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.reader.ReaderSettings
import com.vellaren.client.tool.DraggableCircleView
import com.vellaren.client.stubs.appserver.AppServerStandIn
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.ui.library.LocalLibraryActivity
import com.vellaren.client.ui.main.AboutUsActivity
import com.vellaren.client.ui.main.FAQActivity
import com.vellaren.client.ui.main.FeedbackActivity
import com.vellaren.client.ui.settings.ReaderSettingsActivity
import com.vellaren.client.ui.settings.ReaderSettingsChipView
import com.vellaren.client.ui.settings.SettingsActivity
import com.vellaren.client.ui.settings.ShareAccountActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsFlowTest : AccountFlow() {
    /**
     * Builds a new SettingsActivity through create, start and resume on each call, so a test that
     * calls it twice gets two separate instances.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun rowTitles(s: SettingsActivity) = rows(s.findViewById(R.id.recyclerView)).map { it.text(R.id.title) }

    @Test
    fun cardShowsMemberInfoAndReadingTime() {
        launch()
        // 3725 seconds is 3600 + 120 + 5, which the card shows as 1h 2min 5s.
        ComicReadingTimeStore.addSeconds(RuntimeEnvironment.getApplication(), 3725)
        val s = settings()
        val num = server.consumers().single().accountNum
        val root = s.window.decorView
        assertEquals(s.getString(R.string.account_num_format, num), root.text(R.id.accountNum))
        // A freshly registered account is not a member, so the expiry line shows the open-now text
        // rather than a date.
        assertEquals(s.getString(R.string.member_open_now), root.text(R.id.memberExpire))
        assertEquals("1h 2min 5s", root.text(R.id.todayStatsValue))
        s.findViewById<View>(R.id.accountCopyBtn).performClick()
        val clip = (s.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(num, clip.getItemAt(0).text.toString())
        val ball = s.findViewById<View>(R.id.customerServiceBall)
        // DOWN then UP at the same point with no movement counts as a tap on the ball, which
        // starts a view intent for customer service.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        assertEquals("https://work.weixin.qq.com/kfid/KF_ID_PLACEHOLDER", shadowOf(s).nextStartedActivity.dataString)
        // The list has seven rows, including share account, because this account has no binding
        // yet; bindAccountRemovesShareRow checks the other case.
        assertEquals(
            listOf(R.string.settings_reader, R.string.settings_clear_cache, R.string.settings_guide, R.string.settings_share_account,
                R.string.settings_about, R.string.settings_faq, R.string.settings_feedback).map(s::getString),
            rowTitles(s),
        )
    }

    @Test
    fun cancelledTouchOnCustomerServiceBallOpensNothing() {
        val s = settings()
        val ball = s.findViewById<View>(R.id.customerServiceBall)
        // A cancelled gesture must not count as a tap, so no activity is started.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).forEach { ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        assertNull(shadowOf(s).nextStartedActivity)
    }

    @Test
    fun ballSavedBeyondTheScreenIsRestoredOnIt() {
        // The saved centre is kept in static fields, so values far outside any window simulate a
        // position saved on a larger screen.
        DraggableCircleView.lastCenterX = 5000f
        DraggableCircleView.lastCenterY = 9000f
        try {
            val ball = settings().findViewById<View>(R.id.customerServiceBall)
            // Idling the main looper lets posted layout work run, so the ball has a size and a
            // corrected position before it is measured.
            shadowOf(Looper.getMainLooper()).idle()
            val parent = ball.parent as View
            assertTrue(ball.width > 0 && ball.x + ball.width <= parent.width && ball.y + ball.height <= parent.height)
        } finally {
            DraggableCircleView.lastCenterX = null
            DraggableCircleView.lastCenterY = null
        }
    }

    @Test
    fun cardLoadsMemberInfoAsTheFirstRequestOfANewRun() {
        launch()
        val num = server.consumers().single().accountNum
        // A new run keeps the stored token but has not set up the response keys yet.
        ApiEncOrDec::class.java.getDeclaredField("key").apply { isAccessible = true }.set(null, "")
        // With an empty model the screen has no account number to show and must fetch it; the wait
        // succeeds only once that fetch has returned.
        ConsumerInfoManager.consumerInfo = ConsumerInfoModel()
        val s = settings()
        waitUntil { s.window.decorView.text(R.id.accountNum) == s.getString(R.string.account_num_format, num) }
    }

    @Test
    fun bindAccountRemovesShareRow() {
        launch()
        // Logging in with another device id creates a second consumer, whose account number
        // becomes the binding target.
        CartoonRequest.login(mapOf("osId" to "second-device")) {}
        waitUntil { server.consumers().size == 2 }
        val other = server.consumerForDevice("second-device")!!.accountNum
        val share = Robolectric.buildActivity(ShareAccountActivity::class.java).setup().get()
        // The spaces around the number are typed on purpose; the stored bindAccount equals the
        // number without them.
        share.findViewById<EditText>(R.id.accountField).setText(" $other ")
        share.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == share.getString(R.string.share_account_success) }
        assertEquals(other, server.consumers().first().bindAccount)
        val s = settings()
        assertFalse(rowTitles(s).contains(s.getString(R.string.settings_share_account)))
    }

    @Test
    fun feedbackIsSent() {
        launch()
        val fb = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        fb.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting with no content shows the empty-content toast at once, with no wait.
        assertEquals(fb.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast())
        fb.findViewById<EditText>(R.id.feedbackContent).setText("Pages load slowly")
        fb.findViewById<EditText>(R.id.contactField).setText("me@example.org")
        fb.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == fb.getString(R.string.feedback_submit_success) }
        val num = server.consumers().single().accountNum
        // Exactly one feedback record is stored: the account number, the typed text in both of its
        // text fields, and the contact.
        assertEquals(listOf(AppServerStandIn.Feedback(num, "Pages load slowly", "Pages load slowly", "me@example.org")), server.feedback())
    }

    @Test
    fun faqRowOpensItsAnswer() {
        val list = Robolectric.buildActivity(FAQActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        // There are ten FAQ entries; tapping the third expands only its answer, while the fourth
        // stays collapsed.
        assertEquals(10, rows(list).size)
        rows(list)[2].performClick()
        assertEquals(View.VISIBLE, rows(list)[2].findViewById<View>(R.id.answer).visibility)
        assertEquals(View.GONE, rows(list)[3].findViewById<View>(R.id.answer).visibility)
    }

    @Test
    fun readerSettingsAreStored() {
        val a = Robolectric.buildActivity(ReaderSettingsActivity::class.java).setup().get()
        val dir = a.findViewById<LinearLayout>(R.id.directionRow)
        dir.getChildAt(4).performClick() // LTR, gap, RTL, gap, TTB
        // The switch starts on, so one click turns the status bar off.
        a.findViewById<SwitchCompat>(R.id.statusBarSwitch).performClick()
        assertEquals(ReaderSettings.Direction.TTB, ReaderSettings.getDirection(a))
        // Choosing top to bottom also stores the scroll turn mode, without the test touching the
        // turn row.
        assertEquals(ReaderSettings.TurnMode.SCROLL, ReaderSettings.getTurnMode(a))
        assertFalse(ReaderSettings.isStatusBarVisible(a))
        // A second activity reads the stored values back: the TTB chip is selected, the first turn
        // chip is disabled and the switch is off.
        val again = Robolectric.buildActivity(ReaderSettingsActivity::class.java).setup().get()
        assertTrue((again.findViewById<LinearLayout>(R.id.directionRow).getChildAt(4) as ReaderSettingsChipView).chipSelected)
        assertFalse(again.findViewById<LinearLayout>(R.id.turnRow).getChildAt(0).isEnabled)
        assertFalse(again.findViewById<SwitchCompat>(R.id.statusBarSwitch).isChecked)
    }

    @Test
    fun clearCacheEmptiesUnpackCaches() {
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "ArchiveUnpack/k/unpacked/p1.jpg")
        cached.parentFile!!.mkdirs()
        // 1_572_864 bytes is 1.5 × 1_048_576, so the cache size shows as 1.5 MB.
        cached.writeBytes(ByteArray(1_572_864))
        val s = settings()
        val list = s.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("1.5 MB", rows(list)[1].text(R.id.detail))
        // Row 1 is the clear-cache row; tapping it opens a confirmation dialog, which press()
        // confirms.
        rows(list)[1].performClick()
        press(latestDialog())
        assertFalse(cached.exists())
        assertEquals("0.0 MB", rows(list)[1].text(R.id.detail))
    }

    @Test
    fun aboutChecksVersionAndDeletesAccount() {
        val lib = launch()
        // A comic is imported first, so the test can see the deletion empty the library.
        pickComic(lib.get(), "kept.cbz")
        waitUntil { ComicLibraryManager.comics.size == 1 }
        val oldAccount = server.consumers().single().accountNum
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // The first about row checks for updates, and the server reports the current version as
        // the latest.
        rows(about.findViewById(R.id.tableList))[0].performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == about.getString(R.string.version_already_latest) }

        // The first child of the privacy card starts account deletion, which is confirmed through
        // the dialog.
        about.findViewById<LinearLayout>(R.id.privacyCard).getChildAt(0).performClick()
        press(latestDialog())
        waitUntil { about.isFinishing }
        // Deletion closes the about screen and starts the library screen, which then receives that
        // intent through newIntent.
        val back = shadowOf(about).nextStartedActivity
        assertEquals(LocalLibraryActivity::class.java.name, back.component!!.className)
        assertTrue(ComicLibraryManager.comics.isEmpty())
        lib.newIntent(back)
        assertEquals(lib.get().getString(R.string.account_delete_done), ShadowToast.getTextOfLatestToast())
        // After deletion a new consumer is registered and fetched, with an account number
        // different from the deleted one.
        waitUntil { server.consumers().singleOrNull()?.infoFetched == true }
        assertTrue(server.consumers().single().accountNum != oldAccount)
    }
}
