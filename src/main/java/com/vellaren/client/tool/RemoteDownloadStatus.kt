/*
 * Maps stored integer codes to download statuses, and any unknown code falls back to PAUSED.
 */
package com.vellaren.client.tool

enum class RemoteDownloadStatus(val raw: Int) {
    QUEUED(0),
    DOWNLOADING(1),
    PAUSED(2),
    FAILED(3);

    companion object {
        fun from(raw: Int): RemoteDownloadStatus =
            entries.firstOrNull { it.raw == raw } ?: PAUSED
    }
}
