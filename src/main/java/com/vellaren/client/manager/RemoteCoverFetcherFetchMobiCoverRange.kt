package com.vellaren.client.manager

import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.tool.RemoteShelfClient
import java.net.URL

/**
 * Returns fetchRange's Result as is, with start and end forwarded unchanged.
 */
internal suspend fun fetchMobiCoverRange(record: RemoteSourceRecord, url: URL, start: Int, end: Int): Result<ByteArray> {
    return RemoteShelfClient.fetchRange(record, url, start, end)
}
