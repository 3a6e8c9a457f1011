/*
 * Wipes an account's local data after deletion and then sends the user back to the library screen.
 * clearLocalAccountData first empties the comic library and the caches, then resets the session,
 * consumer info and login state. It notifies listeners only after all of that is done.
 * returnToLibrary is the separate navigation step.
 */
package com.vellaren.client.tool

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vellaren.client.manager.ComicCoverManager
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.ComicReaderCache
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.ConsumerInfoModel
import com.vellaren.client.network.ApiSession
import com.vellaren.client.ui.library.LocalLibraryActivity

object AccountDeletionHelper {

    fun clearLocalAccountData(context: Context) {
        val comicIds = ComicLibraryManager.comics.map { it.itemId }.toSet()
        // deleteItems is skipped when the library is already empty.
        if (comicIds.isNotEmpty()) {
            ComicLibraryManager.deleteItems(comicIds)
        }
        ComicLibraryManager.clearBuiltinGuideRemovedFlag()
        // The library is reloaded after the deletions and the flag reset, so its in-memory list
        // matches storage.
        ComicLibraryManager.reloadLibrary()
        RemoteSourceManager.clearAll()
        ComicReaderCache.clearAll()
        ComicCoverManager.clearCache()

        ApiSession.token = ""
        ConsumerInfoManager.consumerInfo = ConsumerInfoModel()
        AppVersionChecker.resetLoginState()

        // This notification runs last, so observers see the fully cleared state. It uses the
        // application context so it is not tied to the calling activity.
        ComicLibraryManager.notifyUpdate(context.applicationContext)
    }

    fun returnToLibrary(activity: Activity) {
        val intent = Intent(activity, LocalLibraryActivity::class.java).apply {
            // If the library activity is already in the back stack, the activities above it are
            // finished and the existing instance receives this intent rather than a new one. The
            // extra tells it that the account was deleted.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("accountDeleted", true)
        }
        activity.startActivity(intent)
        activity.finish()
    }
}
