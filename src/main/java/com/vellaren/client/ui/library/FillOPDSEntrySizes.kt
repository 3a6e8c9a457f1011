package com.vellaren.client.ui.library

import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.tool.OPDSClient
import com.vellaren.client.tool.WebDAVEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**

为 OPDS 列表项逐项补充文件大小。对快照中每项(按索引)取 Content-Length,在拿到有效大小
(>0)且 [RemoteShelfController.remoteEntries] 该索引处条目的 href 未变时,给对应 [WebDAVEntry]
写入 size、触发 [RemoteShelfController.reloadRemoteDisplay]。
每项开始前与主线程写回前都校验 generation 与源 id,数据已过期则停止。
*/
internal suspend fun fillOPDSEntrySizes(
    record: RemoteSourceRecord,
    snapshot: List<Pair<Int, WebDAVEntry>>,
    gen: Int,
    controller: RemoteShelfController,
    loadingId: String,
) {
    val client = OPDSClient(record)
    for ((idx, entry) in snapshot) {
        // Checked before each request, so switching source or reloading stops the remaining size
        // lookups.
        if (gen != controller.remoteLoadGeneration || loadingId != controller.remoteSourceId) {
            return
        }

        // An unparsable href or unknown length skips just this entry.
        val url = runCatching { URL(entry.href) }.getOrNull() ?: continue
        val size = client.contentLength(url).getOrNull()?.toLong() ?: continue
        // A zero or negative length leaves the existing size unchanged.
        if (size <= 0L) continue
        withContext(Dispatchers.Main) {
            // Checked again on the main thread because state may change during the request.
            if (gen != controller.remoteLoadGeneration || loadingId != controller.remoteSourceId) {
                return@withContext
            }

            if (idx < controller.remoteEntries.size) {
                val current = controller.remoteEntries[idx]
                // Matching href guards against a list replaced since the snapshot.
                if (current.href == entry.href) {
                    val updated = controller.remoteEntries.toMutableList()
                    updated[idx] = current.copy(fileSize = size)
                    controller.remoteEntries = updated
                    controller.reloadRemoteDisplay()
                }
            }
        }
    }
}
