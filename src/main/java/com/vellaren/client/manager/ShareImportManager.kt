/*
 * Takes a file shared into the app by URI, resolves its name, rejects unsupported types, stages a
 * copy through ComicLibraryManager and registers a block under that name. It then asks the user to
 * confirm. Confirming passes a one-item batch through ComicsUploadGate, then commits the staged
 * file and records the import, showing an alert with the outcome. Cancelling removes the block and
 * discards the staged file. pendingFile and pendingName hold the single share in flight; both are
 * set together and cleared together.
 */
package com.vellaren.client.manager

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import com.vellaren.client.R
import com.vellaren.client.tool.AppDialog
import com.vellaren.client.tool.ComicFileSupport
import java.io.File

/**
 * Holds one pending share at a time. A new `handleIntent` discards the earlier pending file and its
 * block, and the earlier dialog's buttons then do nothing.
 */
object ShareImportManager {

    private var pendingFile: File? = null
    private var pendingName: String? = null

    fun handleIntent(activity: AppCompatActivity, uri: Uri?) {
        if (uri == null) return
        // The display name from the content resolver comes first, then the URI's last path
        // segment; if neither exists, the method returns without any alert.
        val fileName = queryName(activity, uri) ?: uri.lastPathSegment ?: return

        if (!ComicFileSupport.isSupported(fileName)) {
            showAlert(activity, activity.getString(R.string.wechat_import_failed), fileName)
            return
        }

        val staged = ComicLibraryManager.stageShareFile(activity, uri, fileName)
            ?: let {
                showAlert(activity, activity.getString(R.string.wechat_import_failed), fileName)
                return
            }

        // Discarding the earlier staged file here keeps at most one staged share on disk.
        pendingName?.let { ComicLibraryManager.discardShareImport(it, pendingFile) }
        pendingFile = staged
        pendingName = fileName
        ComicLibraryManager.addShareImportBlock(fileName)

        AppDialog.confirm(
            activity = activity,
            title = activity.getString(R.string.wechat_import_title),
            message = activity.getString(R.string.wechat_import_message, fileName),
            positiveRes = R.string.wechat_import_confirm,
            onCancel = { if (pendingFile == staged) cancel(activity) },
            onConfirm = { if (pendingFile == staged) confirm(activity) }
        )
    }

    private fun confirm(activity: AppCompatActivity) {
        val staged = pendingFile ?: return
        // Falls back to the staged file's own name when no pending name is set.
        val fileName = pendingName ?: staged.name

        // When validation fails, nothing is cleared, so the share stays pending and its block
        // remains.
        ComicsUploadGate.validateBatch(activity, 1) { ok ->
            if (!ok) return@validateBatch

            // The block and the pending state are cleared before the commit. A failed or duplicate
            // commit therefore leaves nothing pending, and a later handleIntent will not discard
            // this staged file.
            ComicLibraryManager.removeShareImportBlock(fileName)
            clearPending()

            val result = ComicLibraryManager.commitShareImport(staged)
            if (result == null) {
                showAlert(activity, activity.getString(R.string.wechat_import_failed), fileName)
                return@validateBatch
            }

            // A duplicate gets its own alert and is never passed to recordImport.
            if (result.isDuplicate) {
                showAlert(activity, activity.getString(R.string.file_already_downloaded), fileName)
                return@validateBatch
            }

            // The recorded result decides only the alert title; the file name is always the
            // message.
            ComicsUploadGate.recordImport(activity, listOf(result)) { success ->
                val message = if (success) {
                    activity.getString(R.string.wechat_import_success)
                } else {
                    activity.getString(R.string.wechat_import_failed)
                }
                showAlert(activity, message, fileName)
            }
        }
    }

    private fun cancel(activity: Context) {
        // With no pending name, there is nothing to cancel and no update is sent.
        val fileName = pendingName ?: return
        ComicLibraryManager.removeShareImportBlock(fileName)
        ComicLibraryManager.discardShareImport(fileName, pendingFile)
        clearPending()
        // Library listeners are notified after the block is gone and the staged file is discarded.
        ComicLibraryManager.notifyUpdate(activity)
    }

    private fun clearPending() {
        pendingFile = null
        pendingName = null
    }

    private fun showAlert(activity: AppCompatActivity, title: String, message: String) {
        AppDialog.alert(activity, title, message)
    }

    private fun queryName(context: Context, uri: Uri): String? {
        // use closes the cursor. Only the first row's DISPLAY_NAME is read, and only if that
        // column exists.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    return cursor.getString(index)
                }
            }
        }
        return null
    }
}
