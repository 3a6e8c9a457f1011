package com.vellaren.client.manager

import android.graphics.Bitmap
import com.vellaren.client.model.RemoteSourceRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun fetchRemoteCover(
    source: RemoteSourceRecord,
    remotePath: String,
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
    var image: Bitmap? = null
    try {
        image = RemoteCoverFetcher.loadCoverByPath(source, remotePath, fileName)
        // A null result is still passed to the waiters but is not cached, so a later call tries again.
        if (image != null) RemoteCoverFetcher.store(source.sourceId, key, remotePath, image)
    } finally {
        // Removing the entry under the lock hands every waiter, the owner included, this one result
        // (null when the load threw or was cancelled); a caller arriving afterward starts a new load.
        val callbacks = withContext(NonCancellable) {
            RemoteCoverFetcher.inflightLock.withLock { RemoteCoverFetcher.inflight.remove(key) ?: emptyList() }
        }
        for (cb in callbacks) {
            RemoteCoverFetcher.scope.launch(Dispatchers.Main) { cb(image) }
        }
    }
}
