package com.vellaren.client.manager

import android.graphics.Bitmap
import com.vellaren.client.model.RemoteSourceRecord
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun fetchRemoteCoverFromUrl(
    source: RemoteSourceRecord,
    remotePath: String,
    fileURL: URL,
    fileName: String,
    key: String,
    onComplete: (Bitmap?) -> Unit
) {
    RemoteCoverFetcher.cachedImage(source.sourceId, remotePath)?.let { cached ->
        RemoteCoverFetcher.scope.launch(Dispatchers.Main) { onComplete(cached) }
        return
    }
    // Only the first caller for a key loads the cover; later callers just wait for its result.
    var isOwner = false
    RemoteCoverFetcher.inflightLock.withLock {
        RemoteCoverFetcher.inflight[key]?.add(onComplete)
        if (!RemoteCoverFetcher.inflight.containsKey(key)) {
            RemoteCoverFetcher.inflight[key] = mutableListOf(onComplete)
            isOwner = true
        }
    }
    if (!isOwner) return
    // The image is loaded from fileURL, but it is cached and looked up under remotePath.
    var image: Bitmap? = null
    try {
        image = RemoteCoverFetcher.loadCover(source, fileURL, fileName)
        if (image != null) RemoteCoverFetcher.store(source.sourceId, key, remotePath, image)
    } finally {
        // Taking the list under the lock means every waiter, the owner included, gets this result,
        // even null (as when the load threw or was cancelled); later callers start a fresh load.
        val callbacks = withContext(NonCancellable) {
            RemoteCoverFetcher.inflightLock.withLock { RemoteCoverFetcher.inflight.remove(key) ?: emptyList() }
        }
        for (cb in callbacks) {
            RemoteCoverFetcher.scope.launch(Dispatchers.Main) { cb(image) }
        }
    }
}
