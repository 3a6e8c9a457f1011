package com.vellaren.client.ui.library

import android.widget.Toast
import com.vellaren.client.R
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.RemoteShelfClient
import com.vellaren.client.tool.SMBClient
import com.vellaren.client.tool.WebDAVException

/**

远程书架**列目录协程本体**。按协议分流:
- **SMB** → `SMBClient.list(remoteCurrentPath)`;
- **其他类型** → `remoteListURL ?: RemoteShelfClient.shelfRootListURL(record)`,无法得到 URL 时
以 `remote_invalid_url` 失败,否则在其上 `listAt(record, base, currentPath)`。

结束后 `remoteLoading=false` 并重新启用刷新按钮。**generation 守卫**(结果回写前判
`gen != remoteLoadGeneration || loadingId != remoteSourceId` 直接 return)确保慢速请求与快速切源
不会写入错误列表。成功则**过滤仅保留目录与受支持漫画**、赋 `remoteEntries`、刷新显示并补充 OPDS 大小;
失败时走 [RemoteShelfClient.remoteErrorMessage] 出 toast。
*/
internal suspend fun syncRemoteListBody(
    record: RemoteSourceRecord,
    controller: RemoteShelfController,
    gen: Int,
    loadingId: String,
) {
    val result = if (record.sourceType == RemoteSourceType.SMB) {
        SMBClient(record).list(controller.remoteCurrentPath)
    } else {
        // An explicit list URL wins. Otherwise the shelf root is used, and a null root becomes a
        // failure, not an exception.
        val base = controller.remoteListURL ?: RemoteShelfClient.shelfRootListURL(record)
        if (base == null) {
            Result.failure(WebDAVException(message = controller.activity.getString(R.string.remote_invalid_url)))
        } else {
            RemoteShelfClient.listAt(record, base, controller.remoteCurrentPath)
        }
    }
    // Reset before the staleness check, so even an outdated request unlocks refresh.
    controller.remoteLoading = false
    controller.binding.btnRefresh.isEnabled = true
    // Drops results when a newer load started or the source changed while this request ran.
    if (gen != controller.remoteLoadGeneration || loadingId != controller.remoteSourceId) {
        return
    }

    result.onSuccess { entries ->
        if (gen != controller.remoteLoadGeneration || loadingId != controller.remoteSourceId) {
            return
        }

        // Only directories and supported comic files are shown. Everything else the server lists
        // is hidden.
        controller.remoteEntries = entries.filter { it.isDirectory || ComicFileSupport.isSupported(it.name) }
        controller.reloadRemoteDisplay()
        // Sizes are filled after the list is displayed, so entries appear first and sizes fill in
        // later.
        controller.fillOPDSEntrySizesIfNeeded(record, loadingId, gen)
    }.onFailure { error ->
        if (gen != controller.remoteLoadGeneration || loadingId != controller.remoteSourceId) {
            return
        }

        Toast.makeText(
            controller.activity,
            RemoteShelfClient.remoteErrorMessage(error, record, true),
            Toast.LENGTH_LONG
        ).show()
    }
}
