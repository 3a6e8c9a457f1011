/*
 * Coordinates login and app-update checks for an activity. A launch check starts a login and a
 * version request, and each successful version response replaces chkModel, which the dialog and
 * foreground logic read later. Update flags 2 and 3 bring up the update dialog. Flag 3 makes it
 * impossible to dismiss and shows it again on each return to the foreground once the launch check
 * has succeeded.
 */
package com.vellaren.client.tool

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.vellaren.client.BuildConfig
import com.vellaren.client.R
import com.vellaren.client.model.ChkAppUpdModel
import com.vellaren.client.network.ApiSession
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType

object AppVersionChecker {
    /**
     * Holds the last successful version-check result and is read later by presentUpdateIfNeeded
     * and handleEnterForeground.
     */
    var chkModel: ChkAppUpdModel = ChkAppUpdModel()

    /**
     * Becomes true only after a launch check succeeds, so foreground prompts never rely on the
     * default model.
     */
    private var launchCheckDone: Boolean = false
    /**
     * Blocks overlapping login requests. The response callback clears it whatever the outcome, and
     * resetLoginState clears it too.
     */
    private var loginInFlight: Boolean = false

    fun resetLoginState() {
        loginInFlight = false
    }

    fun requestLogin(activity: Activity) {
        if (loginInFlight) return
        val deviceId = DeviceIdProvider.deviceId(activity)
        // Without a device id no request is sent, and loginInFlight stays false so a later call
        // can retry.
        if (deviceId.isEmpty()) return
        loginInFlight = true
        val params = linkedMapOf("osId" to deviceId)
        CartoonRequest.login(params) { response ->
            loginInFlight = false
            if (response.responseType == ResponseType.API_SUCCESS && response.json.isNotEmpty()) {
                // The token is replaced only by a non-empty success body, and consumer info is
                // fetched only after it is set.
                ApiSession.token = response.json
                ConsumerInfoManager.fetchConsumerInfo(activity)
            }
        }
    }

    fun checkOnLaunch(activity: Activity) {
        if (!PrivacyConsentStore.isAgreed(activity)) return
        requestLogin(activity)
        // Errors stay silent at launch, and on failure the completion never runs, so
        // launchCheckDone stays false.
        checkVersion(activity, showErrorToast = false) {
            launchCheckDone = true
            if (it.updFlg == 2 || it.updFlg == 3) {
                presentUpdateIfNeeded(activity)
            }
        }
    }

    fun handleEnterForeground(activity: Activity) {
        if (!PrivacyConsentStore.isAgreed(activity)) return
        // Only flag 3 prompts again on foreground, while flag 2 is offered once at launch.
        if (launchCheckDone && chkModel.updFlg == 3) {
            presentUpdateIfNeeded(activity)
        }
    }

    fun checkVersionFromAbout(activity: Activity) {
        checkVersion(activity, showErrorToast = true) { model ->
            if ((model.updFlg == 2 || model.updFlg == 3) && model.updUrl.isNotEmpty()) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.updUrl)))
            } else {
                Toast.makeText(activity, R.string.version_already_latest, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkVersion(activity: Activity, showErrorToast: Boolean, completion: ((ChkAppUpdModel) -> Unit)? = null) {
        val params = linkedMapOf("appVer" to BuildConfig.VERSION_NAME, "osType" to "1")
        CartoonRequest.chkAppUpd(params) { response ->
            when (response.responseType) {
                ResponseType.API_SUCCESS -> {
                    val model = ChkAppUpdModel.fromJson(response.json)
                    chkModel = model
                    // The completion runs only on success and after chkModel is updated, so
                    // presentUpdateIfNeeded sees the new model.
                    completion?.invoke(model)
                }
                else -> {
                    if (showErrorToast && response.errorMsg.isNotEmpty()) {
                        Toast.makeText(activity, response.errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun presentUpdateIfNeeded(activity: Activity) {
        if (chkModel.updFlg != 2 && chkModel.updFlg != 3) return

        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.version_update_title)
            .setMessage(chkModel.verExplain)
            .setPositiveButton(R.string.confirm) { _, _ ->
                if (chkModel.updUrl.isNotEmpty()) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chkModel.updUrl)))
                }
            }

        // Flag 2 gets a cancel button, while flag 3 has none and ignores back presses and outside
        // touches, leaving confirm as the only way out.
        if (chkModel.updFlg == 2) {
            builder.setNegativeButton(R.string.cancel, null)
        } else {
            builder.setCancelable(false)
        }

        val dialog = builder.create()
        if (chkModel.updFlg == 3) {
            dialog.setCanceledOnTouchOutside(false)
        }
        dialog.show()
    }
}
