/*
 * Drives the member benefits screen for a logged-in account. It waits for three plans, checks the
 * default price and the price after picking the third plan, then tries both payment ways in turn.
 * Each try goes through the pay button and the chooser dialog and ends on a toast saying that
 * way's app is missing. Afterwards the server holds two unpaid orders for the chosen plan, and the
 * consumer is still not a member.
 */
package com.vellaren.client.account

import com.vellaren.client.waitUntil
import android.view.View
import android.widget.LinearLayout
import com.vellaren.client.R
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.ui.settings.MemberBenefitsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Member benefits: the plan list and a purchase with each way, where no wallet app exists. */
@RunWith(RobolectricTestRunner::class)
class MemberPayTest : AccountFlow() {
    @Test
    fun plansListedAndEachWayEndsUnpaid() {
        launch()
        val m = Robolectric.buildActivity(MemberBenefitsActivity::class.java).setup().get()
        val planRow = m.findViewById<LinearLayout>(R.id.planRow)
        waitUntil { planRow.childCount == 3 }
        // The quarter plan is the server's default selection.
        assertEquals("¥ 45.00", m.window.decorView.text(R.id.bottomPrice))
        planRow.getChildAt(2).performClick()
        assertEquals("¥ 128.00", m.window.decorView.text(R.id.bottomPrice))

        listOf(R.string.vip_wechat_not_installed, R.string.vip_alipay_not_installed).forEachIndexed { way, message ->
            m.findViewById<View>(R.id.openBtn).performClick()
            // The dialog position doubles as the way index, so position 0 yields payWay 1 and
            // position 1 yields payWay 2 in the orders checked below.
            latestDialog().listView.performItemClick(null, way, way.toLong())
            waitUntil { ShadowToast.getTextOfLatestToast() == m.getString(message) }
        }
        assertEquals(listOf(1 to "vip_year", 2 to "vip_year"), server.orders().map { it.payWay to it.projectid })
        assertEquals(setOf("UNPAID"), server.orders().map { it.status }.toSet())
        assertFalse(ConsumerInfoManager.consumerInfo.isVip)
    }
}
