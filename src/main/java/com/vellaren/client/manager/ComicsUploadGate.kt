/*
 * Gates comic imports. validateBatch accepts only a positive file count. recordImport records the
 * names of newly imported comics through ComicsUploadManager, then announces the library change
 * with a broadcast.
 */
package com.vellaren.client.manager

import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.vellaren.client.R
import com.vellaren.client.model.ComicImportResult

object ComicsUploadGate {
    private const val ACTION_COMIC_LIBRARY_UPDATED = "vellaren.comicLibraryDidUpdate"

    fun validateBatch(
        activity: AppCompatActivity?,
        count: Int,
        callback: (Boolean) -> Unit,
    ) {
        callback(count > 0)
    }

    fun recordImport(
        activity: AppCompatActivity?,
        results: List<ComicImportResult>,
        callback: (Boolean) -> Unit,
    ) {
        // Duplicates are not recorded. If every result is a duplicate, the callback gets true with
        // no record call and no broadcast.
        val newResults = results.filter { !it.isDuplicate }
        if (newResults.isEmpty()) {
            callback(true)
            return
        }
        val names = newResults.map { it.comicName }
        val ids = newResults.map { it.itemId }.toSet()
        ComicsUploadManager.addComicsRecord(names) { ok ->
            if (ok) {
                // The broadcast, and the toast on failure, run only when an activity was given,
                // and they are posted to its UI thread.
                activity?.runOnUiThread {
                    activity.sendBroadcast(Intent(ACTION_COMIC_LIBRARY_UPDATED))
                }
                callback(true)
            } else {
                // Roll back the imported items when the record could not be stored.
                ComicLibraryManager.deleteItems(ids)
                activity?.runOnUiThread {
                    activity.sendBroadcast(Intent(ACTION_COMIC_LIBRARY_UPDATED))
                    Toast.makeText(activity, R.string.upload_quota_record_failed, Toast.LENGTH_SHORT).show()
                }
                callback(false)
            }
        }
    }
}
