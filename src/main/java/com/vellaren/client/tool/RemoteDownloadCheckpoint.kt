/*
 * Tracks resumable progress for one remote file download, with mutable progress fields.
 */
package com.vellaren.client.tool

data class RemoteDownloadCheckpoint(
    val sourceId: String,
    val remotePath: String,
    val fileName: String,
    var tempFileName: String,
    var bytesDownloaded: Long,
    var totalBytes: Long?,
    var updatedAt: Long,
)
