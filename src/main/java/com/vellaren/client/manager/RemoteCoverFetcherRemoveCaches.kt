package com.vellaren.client.manager

import kotlinx.coroutines.sync.withLock

// In-flight keys start with "<sourceId>|", cache file names with "<sourceId>_".
internal suspend fun RemoteCoverFetcher.removeCaches(sourceId: String) {
    // filter copies matching keys into a list first, so removal never changes the map
    // mid-iteration.
    inflightLock.withLock {
        inflight.keys.filter { it.startsWith("$sourceId|") }.forEach { inflight.remove(it) }
    }
    cacheDir().listFiles()?.filter { it.name.startsWith("${sourceId}_") }?.forEach { it.delete() }
}
