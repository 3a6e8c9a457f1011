/*
 * Starts each shared component once per process when the application is created, calling their
 * init functions in the order below, all but ApiEncOrDec with the Application as context.
 */
package com.vellaren.client

import android.app.Application
import android.content.Context

import com.vellaren.client.manager.ComicBookmarkManager
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.network.ApiEncOrDec
import com.vellaren.client.network.ApiSession
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.reader.ComicReaderLoader

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiSession.init(this)
        ApiEncOrDec.init()
        CartoonRequest.init(this)
        ComicLibraryManager.init(this)
        // This init reads the bookmark index file synchronously during startup.
        ComicBookmarkManager.init(this)
        RemoteSourceManager.init(this)
        ComicReaderLoader.init(this)
    }
}
