/*
 * Holds one remote download's mutable progress and state, with its status kept as a raw integer.
 */
package com.vellaren.client.tool

data class RemoteDownloadTask(
    val taskId: String,
    val sourceId: String,
    val sourceType: String,
    val remotePath: String,
    val fileName: String,
    var fileURLString: String? = null,
    var tempFileName: String,
    var bytesDownloaded: Long,
    var totalBytes: Long?,
    var status: Int,
    var createTime: Long,
    var updatedAt: Long,
) {
    /**
     * An unrecognized status code reads as PAUSED, but status itself is left unchanged.
     */
    var downloadStatus: RemoteDownloadStatus
        get() = RemoteDownloadStatus.from(status)
        set(value) {
            status = value.raw
        }
}
