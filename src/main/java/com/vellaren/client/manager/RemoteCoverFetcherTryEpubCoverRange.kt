package com.vellaren.client.manager

import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.tool.RemoteShelfClient
import java.net.URL

/**
 * Forwards start and end unchanged; fetchRange's Result, failures included, is returned as is.
 */
internal suspend fun tryEpubCoverRange(record: RemoteSourceRecord, url: URL, start: Int, end: Int): Result<ByteArray> {
    return RemoteShelfClient.fetchRange(record, url, start, end)
}
