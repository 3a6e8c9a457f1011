/*
 * Two confirm overloads forward to the private show, and alert builds a one-button dialog. Every
 * dialog uses Theme_Vellaren_Dialog and gets its button text recoloured through styleButtons once
 * it is shown.
 */
package com.vellaren.client.tool

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.vellaren.client.R

/** 通用弹窗 */
object AppDialog {

    /**
     * Untitled variant. onConfirm comes last so callers can pass it as a trailing lambda, and
     * onCancel stays optional.
     */
    fun confirm(
        activity: AppCompatActivity,
        message: String,
        onCancel: (() -> Unit)? = null,
        positiveRes: Int = R.string.confirm,
        negativeRes: Int = R.string.cancel,
        onConfirm: () -> Unit,
    ) {
        show(
            activity = activity,
            title = null,
            message = message,
            positiveText = positiveRes,
            negativeText = negativeRes,
            onConfirm = onConfirm,
            onCancel = onCancel,
        )
    }

    /**
     * Titled variant that also accepts onDismiss, which runs on every dismissal, including right
     * after either button is pressed.
     */
    fun confirm(
        activity: AppCompatActivity,
        title: String,
        message: String,
        onCancel: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        positiveRes: Int = R.string.confirm,
        negativeRes: Int = R.string.cancel,
        onConfirm: () -> Unit,
    ) {
        show(
            activity = activity,
            title = title,
            message = message,
            positiveText = positiveRes,
            negativeText = negativeRes,
            onConfirm = onConfirm,
            onCancel = onCancel,
            onDismiss = onDismiss,
        )
    }

    fun alert(activity: AppCompatActivity, title: String?, message: String, onOk: (() -> Unit)? = null) {
        val builder = MaterialAlertDialogBuilder(activity, R.style.Theme_Vellaren_Dialog)
            .setMessage(message)
            .setPositiveButton(R.string.confirm) { _, _ -> onOk?.invoke() }
        // A null or empty title is skipped, so the dialog shows no title area at all.
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        builder.create().apply {
            // Buttons exist only after the dialog is shown, so recolouring is deferred to the show
            // listener.
            setOnShowListener { styleButtons(this) }
        }.show()
    }

    private fun show(
        activity: AppCompatActivity,
        title: String?,
        message: String,
        positiveText: Int,
        negativeText: Int,
        onConfirm: () -> Unit,
        onCancel: (() -> Unit)?,
        onDismiss: (() -> Unit)? = null,
    ) {
        val builder = MaterialAlertDialogBuilder(activity, R.style.Theme_Vellaren_Dialog)
            .setMessage(message)
            .setNegativeButton(negativeText) { _, _ -> onCancel?.invoke() }
            .setPositiveButton(positiveText) { _, _ -> onConfirm() }
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        builder.create().apply {
            setOnShowListener { styleButtons(this) }
            // A dismiss listener is installed only when a callback is supplied, leaving the
            // default dismiss behaviour untouched otherwise.
            if (onDismiss != null) setOnDismissListener { onDismiss() }
        }.show()
    }

    // 主题绿，不跟随主题变体
    private fun styleButtons(dialog: AlertDialog) {
        val themeGreen = ColorDefine.hex("#5FBBA7")
        // Safe calls are needed because getButton returns null for a button the dialog lacks; the
        // neutral one is never set by this object.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(themeGreen)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(themeGreen)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(themeGreen)
    }
}
