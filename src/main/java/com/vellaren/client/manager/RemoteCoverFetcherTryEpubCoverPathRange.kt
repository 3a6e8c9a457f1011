package com.vellaren.client.manager

import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.tool.RemoteShelfClient

/**
 * Same range fetch as tryEpubCoverRange, but addressed by remote path rather than URL.
 */
internal suspend fun tryEpubCoverPathRange(record: RemoteSourceRecord, remotePath: String, start: Int, end: Int): Result<ByteArray> {
    return RemoteShelfClient.fetchRange(record, remotePath, start, end)
}
