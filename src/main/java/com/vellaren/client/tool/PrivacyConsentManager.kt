/*
 * Gates app startup behind a one-time privacy consent dialog. ensureConsented checks
 * PrivacyConsentStore first and, if consent is already stored, runs the callback at once.
 * Otherwise it shows a dialog that cannot be dismissed, and its message links the two legal pages.
 * Only the agree button stores consent, calls AppBootstrap.startAfterConsent and then runs the
 * callback. The disagree button closes the app's activities instead.
 */
package com.vellaren.client.tool

import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.vellaren.client.R

object PrivacyConsentManager {

    fun ensureConsented(
        activity: AppCompatActivity,
        onAgreed: () -> Unit,
    ) {
        // When consent is already stored, the callback runs synchronously and no dialog is built.
        // AppBootstrap.startAfterConsent is not called on this path.
        if (PrivacyConsentStore.isAgreed(activity)) {
            onAgreed()
            return
        }
        val view = activity.layoutInflater.inflate(R.layout.dialog_privacy_consent, null)
        val message = view.findViewById<TextView>(R.id.message)
        bindMessage(activity, message)

        // With setCancelable(false), back presses cannot dismiss the dialog, so the two buttons
        // are the way out. Disagree calls finishAffinity, and onAgreed is never invoked.
        val dialog = MaterialAlertDialogBuilder(activity, R.style.Theme_Vellaren_Dialog)
            .setTitle(R.string.privacy_consent_title)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_consent_agree) { _, _ ->
                PrivacyConsentStore.setAgreed(activity)
                // The order here is to store the flag, start post-consent work, and then hand
                // control to the caller's callback.
                AppBootstrap.startAfterConsent(activity)
                onAgreed()
            }
            .setNegativeButton(R.string.privacy_consent_disagree) { _, _ ->
                activity.finishAffinity()
            }
            .create()
        // This also turns off dismissal by touches outside the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun bindMessage(activity: AppCompatActivity, textView: TextView) {
        // The two link labels are passed as format arguments into the message template. They are
        // fetched again below so that addLink can find where they sit in the formatted text.
        val full = activity.getString(
            R.string.privacy_consent_message,
            activity.getString(R.string.privacy_policy),
            activity.getString(R.string.about_user_agreement),
        )
        val span = SpannableString(full)
        val privacy = activity.getString(R.string.privacy_policy)
        val agreement = activity.getString(R.string.about_user_agreement)
        addLink(span, full, privacy) {
            openUrl(activity, "https://app.example/legal/privacy-policy.html")
        }
        addLink(span, full, agreement) {
            openUrl(activity, "https://app.example/legal/user-agreement.html")
        }
        textView.text = span
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun addLink(
        spannable: SpannableString,
        full: String,
        target: String,
        onClick: () -> Unit,
    ) {
        // Only the first occurrence is linked. For example, with full "Read A and B" and target
        // "B", start is 11 and the span covers 11 to 12. If a template omits the label, no span is
        // added and no error is raised.
        val start = full.indexOf(target)
        if (start < 0) {
            return
        }
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClick()
                }
            },
            start,
            start + target.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    private fun openUrl(activity: AppCompatActivity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
