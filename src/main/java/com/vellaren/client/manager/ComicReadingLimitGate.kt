/*
 * Decides whether a non-VIP user may keep reading under the daily free allowance, counted against
 * the seconds stored by ComicReadingTimeStore. When the allowance is used up, it shows the limit
 * dialog. VIP users always pass both canRead checks.
 */
package com.vellaren.client.manager

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.vellaren.client.R
import com.vellaren.client.tool.AppDialog
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.ui.settings.MemberBenefitsActivity

object ComicReadingLimitGate {

    fun canRead(context: Context): Boolean {
        val info = ConsumerInfoManager.consumerInfo
        if (info.isVip) return true
        // A negative allowance is clamped to zero, which blocks a non-VIP user entirely. With 30
        // minutes the limit is 1800 seconds, and reading is refused once 1800 are stored.
        val dailyLimitSeconds = info.dailyFreeMinutes.coerceAtLeast(0) * 60
        return ComicReadingTimeStore.todaySeconds(context) < dailyLimitSeconds
    }

    fun dailyFreeSeconds(): Int =
        ConsumerInfoManager.consumerInfo.dailyFreeMinutes.coerceAtLeast(0) * 60

    fun canRead(context: Context, sessionSeconds: Int): Boolean {
        val info = ConsumerInfoManager.consumerInfo
        if (info.isVip) return true
        // Adds the not-yet-stored seconds of the current session, clamped at zero, so a running
        // session can hit the limit before it is saved.
        val today = ComicReadingTimeStore.todaySeconds(context) + sessionSeconds.coerceAtLeast(0)
        return today < dailyFreeSeconds()
    }

    /**
     * onFinish gets false if the activity is finishing or destroyed, or if the positive button is
     * pressed. It gets true when the dialog is cancelled.
     */
    fun showLimit(activity: AppCompatActivity, onFinish: (Boolean) -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            onFinish(false)
            return
        }
        val minutes = ConsumerInfoManager.consumerInfo.dailyFreeMinutes
        AppDialog.confirm(
            activity,
            title = activity.getString(R.string.reading_limit_title),
            message = activity.getString(R.string.reading_limit_message, minutes),
            onConfirm = { onFinish(false) },
            positiveRes = R.string.vip_open_now,
            onCancel = { onFinish(true) },
        )
    }

    fun openMemberBenefits(activity: AppCompatActivity) {
        activity.startActivity(
            android.content.Intent(activity, MemberBenefitsActivity::class.java),
        )
    }
}
