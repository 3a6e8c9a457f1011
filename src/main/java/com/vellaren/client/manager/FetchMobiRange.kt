package com.vellaren.client.manager

import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.tool.RemoteShelfClient

/**
 * Passes from and to unchanged; their meaning belongs to RemoteShelfClient.fetchRange.
 */
suspend fun fetchMobiRange(source: RemoteSourceRecord, remotePath: String, from: Int, to: Int): Result<ByteArray> =
    RemoteShelfClient.fetchRange(source, remotePath, from, to)
