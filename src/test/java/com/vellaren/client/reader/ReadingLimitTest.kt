/*
 * Checks the reader's daily free reading time under Robolectric. Each test sets an account from
 * consumer-info JSON, which gives the VIP flag and the free minutes, and seeds
 * ComicReadingTimeStore with seconds already read today. It then advances the main looper's clock
 * to let the reader count time. The first two tests show a non-VIP account being stopped by a
 * dialog and a hidden page area once today's seconds reach the limit, including across pause and
 * resume. The third shows a VIP account reading on. After each test the consumer info is reset to
 * an empty model, so one test's account never carries into the next.
 */
package com.vellaren.client.reader

import android.os.Looper
import android.view.View
import com.vellaren.client.manager.ComicReadingTimeStore
import com.vellaren.client.model.ConsumerInfoModel
import com.vellaren.client.tool.ConsumerInfoManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The daily free reading time of non-VIP users; the VIP flag comes as the server's consumer info. */
@RunWith(RobolectricTestRunner::class)
class ReadingLimitTest {
    private fun account(json: String) {
        ConsumerInfoManager.consumerInfo = ConsumerInfoModel.fromJson(json)
    }

    /**
     * Advances the paused main looper's clock by n seconds and runs every task posted within that
     * span; this is what drives the reader's time count.
     */
    private fun seconds(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))

    @After
    fun signOut() {
        ConsumerInfoManager.consumerInfo = ConsumerInfoModel()
    }

    @Test
    fun limitDialogAppearsWhenTodaysSecondsReachFreeMinutesAndStays() {
        account("""{"accountNum":"u1","vipFlag":"N","dailyFreeMinutes":1}""")
        ComicReadingTimeStore.addSeconds(app, 55)
        val reader = openReader(readerIntent(comic("b.cbz"))).get()
        // With 1 free minute and 55 seconds already used, 4 more seconds reach 59, still under the
        // limit. The 5th second reaches 60, which is 1 × 60, and shows the dialog.
        seconds(4)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, reader.binding.contentContainer.visibility)
        seconds(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.INVISIBLE, reader.binding.contentContainer.visibility)
        assertEquals(60, ComicReadingTimeStore.todaySeconds(app))
        dialog.cancel()
        // After the dialog is cancelled, a tap on the page brings up a new dialog and the content
        // stays hidden, so dismissing the dialog does not give reading back.
        tap(reader, 160f, 240f)
        assertEquals(View.INVISIBLE, reader.binding.contentContainer.visibility)
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun clockGoesOnAfterPauseAndResume() {
        account("""{"accountNum":"u1","vipFlag":"N","dailyFreeMinutes":1}""")
        ComicReadingTimeStore.addSeconds(app, 55)
        val reader = openReader(readerIntent(comic("b.cbz")))
        seconds(3)
        reader.pause().resume()
        // 55 seeded seconds plus 3 idle seconds gives 58, so the seconds counted before the pause
        // are already stored. The count goes on from there, and 2 more reach the 60-second limit.
        assertEquals(58, ComicReadingTimeStore.todaySeconds(app))
        seconds(2)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun vipReadsPastTheFreeMinutes() {
        account("""{"accountNum":"u1","vipFlag":"Y","vipTypeStr":"Year","dailyFreeMinutes":1}""")
        ComicReadingTimeStore.addSeconds(app, 120)
        val reader = openReader(readerIntent(comic("b.cbz"))).get()
        seconds(5)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, reader.binding.contentContainer.visibility)
        // The adapter still holds all three pages even though 120 seconds is past the 1-minute
        // limit.
        assertEquals(3, reader.binding.viewPager.adapter!!.itemCount)
    }
}
