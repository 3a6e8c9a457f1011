/*
 * Queues and runs remote comic file downloads, keeping each task's state in
 * RemoteDownloadTaskStore so progress survives restarts. enqueue, resume, resumeAll and
 * restoreOnLaunch mark tasks QUEUED and call pump, which moves queued tasks to DOWNLOADING under
 * activeLock (at most three running at once) and launches one IO coroutine per task. Each
 * coroutine runs downloadOne, then finishWorker to record PAUSED or FAILED, then pump again so the
 * next queued task starts. The pauseSession flag, set by deleteTasks, halts pumping and progress
 * saves until cleared. State changes end in notify, which broadcasts DOWNLOAD_UPDATE on the main
 * thread.
 */
package com.vellaren.client.manager

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.vellaren.client.R
import com.vellaren.client.model.ComicItemModel
import com.vellaren.client.model.ComicReadStatus
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.GlobalSetting
import com.vellaren.client.tool.RemoteDownloadStatus
import com.vellaren.client.tool.RemoteDownloadTask
import com.vellaren.client.tool.RemoteDownloadTaskStore
import com.vellaren.client.tool.RemoteShelfClient
import com.vellaren.client.tool.RemoteSizeFormat
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RemoteDownloadManager {
    const val DOWNLOAD_UPDATE = "vellaren.remoteDownloadDidUpdate"
    /**
     * Marks download rows' item ids apart from library ids; displayModels adds it and
     * taskIdFromItemId strips it, so "dl:abc" gives "abc".
     */
    const val ITEM_ID_PREFIX = "dl:"

    private const val MAX_CONCURRENT = 3

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Task ids with a running coroutine; every read and write here happens inside
     * synchronized(activeLock).
     */
    private val activeTaskIds = mutableSetOf<String>()
    private val activeLock = Any()
    /**
     * While true, pump starts nothing, progress callbacks skip saving, and finishing workers are
     * stored as PAUSED.
     */
    private var pauseSession = false
    /**
     * Wall-clock milliseconds of the last broadcast, used by notify for throttling.
     */
    private var lastNotifyAt = 0L
    private val main = Handler(Looper.getMainLooper())

    fun isDownloadItemId(itemId: String): Boolean = itemId.startsWith(ITEM_ID_PREFIX)

    /**
     * Returns null for ids without the prefix; deleteTasks then treats such an id as a task id.
     */
    fun taskIdFromItemId(itemId: String): String? {
        if (!isDownloadItemId(itemId)) return null
        return itemId.removePrefix(ITEM_ID_PREFIX)
    }

    fun allTasks(): List<RemoteDownloadTask> = RemoteDownloadTaskStore.allTasks()

    /**
     * A task already stored for the same source and remote path is requeued and updated instead of
     * duplicated; a new task starts its byte count from any partial temp file on disk. Timestamps
     * are in seconds.
     */
    fun enqueue(source: RemoteSourceRecord, items: List<ComicLibraryManager.WebDAVImportItem>) {
        if (items.isEmpty()) return
        val now = System.currentTimeMillis() / 1000
        for (item in items) {
            val existing = RemoteDownloadTaskStore.load(source.sourceId, item.remotePath)
            if (existing != null) {
                // Keeps the stored URL when the new item has none.
                existing.fileURLString = item.fileURL?.toString() ?: existing.fileURLString
                if (item.fileSize != null) existing.totalBytes = item.fileSize
                existing.downloadStatus = RemoteDownloadStatus.QUEUED
                existing.updatedAt = now
                RemoteDownloadTaskStore.save(existing)
                continue
            }
            val temp = ComicLibraryManager.resumeTempFile(source.sourceId, item.remotePath, item.fileName)
            val resumeFrom = if (temp.exists()) temp.length() else 0L
            RemoteDownloadTaskStore.save(
                RemoteDownloadTask(
                    taskId = UUID.randomUUID().toString(),
                    sourceId = source.sourceId,
                    sourceType = source.type,
                    remotePath = item.remotePath,
                    fileName = item.fileName,
                    fileURLString = item.fileURL?.toString(),
                    tempFileName = temp.name,
                    bytesDownloaded = resumeFrom,
                    totalBytes = item.fileSize,
                    status = RemoteDownloadStatus.QUEUED.raw,
                    createTime = now,
                    updatedAt = now,
                )
            )
        }
        notify(true)
        resumeAll()
    }

    /**
     * Requeues every stored task, PAUSED and FAILED ones included, and clears pauseSession so pump
     * can run.
     */
    fun resumeAll() {
        pauseSession = false
        val running = synchronized(activeLock) { activeTaskIds.toSet() }
        val now = System.currentTimeMillis() / 1000
        for (task in RemoteDownloadTaskStore.allTasks()) {
            // Tasks already being fetched keep their DOWNLOADING state so their row does not flip
            // back to queued.
            if (task.taskId in running && task.downloadStatus == RemoteDownloadStatus.DOWNLOADING) continue
            task.downloadStatus = RemoteDownloadStatus.QUEUED
            task.updatedAt = now
            RemoteDownloadTaskStore.save(task)
        }
        notify(true)
        pump()
    }

    /**
     * An unknown id does nothing; requeueing a running task starts no second worker because
     * nextQueued skips active ids.
     */
    fun resume(taskId: String) {
        pauseSession = false
        val task = RemoteDownloadTaskStore.load(taskId) ?: return
        task.downloadStatus = RemoteDownloadStatus.QUEUED
        task.updatedAt = System.currentTimeMillis() / 1000
        RemoteDownloadTaskStore.save(task)
        notify(true)
        pump()
    }

    fun deleteTasks(ids: Set<String>) {
        if (ids.isEmpty()) return
        // Accepts both "dl:"-prefixed item ids and plain task ids.
        val taskIds = ids.map { taskIdFromItemId(it) ?: it }.toSet()
        val hasActive = synchronized(activeLock) { activeTaskIds.any { it in taskIds } }
        // Keeps pump from refilling slots while records are being removed, and makes a running
        // deleted download return false.
        if (hasActive) pauseSession = true
        for (taskId in taskIds) {
            val task = RemoteDownloadTaskStore.load(taskId) ?: continue
            // The partial file is removed too, so a later enqueue of the same path starts from
            // zero.
            ComicLibraryManager.resumeTempFile(task.sourceId, task.remotePath, task.fileName).delete()
            RemoteDownloadTaskStore.remove(taskId)
        }
        notify(true)
        // After 300 ms the flag clears and pump fills slots freed by the deletion.
        main.postDelayed({
            pauseSession = false
            pump()
        }, 300)
    }

    /**
     * DOWNLOADING tasks left by a previous process have no worker, so they are requeued before
     * resumeAll.
     */
    fun restoreOnLaunch() {
        val now = System.currentTimeMillis() / 1000
        for (task in RemoteDownloadTaskStore.allTasks()) {
            if (task.downloadStatus != RemoteDownloadStatus.DOWNLOADING) continue
            task.downloadStatus = RemoteDownloadStatus.QUEUED
            task.updatedAt = now
            RemoteDownloadTaskStore.save(task)
        }
        notify(true)
        resumeAll()
    }

    fun displayModels(): List<ComicItemModel> {
        val ctx = GlobalSetting.app
        // QUEUED and DOWNLOADING share one label; filePath stays empty since no local file exists
        // yet.
        return RemoteDownloadTaskStore.allTasks().map { task ->
            val overlay = when (task.downloadStatus) {
                RemoteDownloadStatus.DOWNLOADING, RemoteDownloadStatus.QUEUED -> ctx.getString(R.string.download_status_downloading)
                RemoteDownloadStatus.PAUSED -> ctx.getString(R.string.download_status_paused)
                RemoteDownloadStatus.FAILED -> ctx.getString(R.string.download_status_failed)
            }
            val sizeText = RemoteSizeFormat.progress(task.bytesDownloaded, task.totalBytes)
            ComicItemModel(
                itemId = ITEM_ID_PREFIX + task.taskId,
                coverColor = ColorDefine.hex("#E8E8E8"),
                title = task.fileName,
                progress = sizeText,
                badge = overlay,
                createTime = task.createTime.toDouble(),
                readStatus = ComicReadStatus.UNREAD,
                filePath = "",
            )
        }
    }

    private fun pump() {
        if (pauseSession) return
        val toStart = mutableListOf<RemoteDownloadTask>()
        synchronized(activeLock) {
            // With one task active, up to two more are started here.
            while (activeTaskIds.size < MAX_CONCURRENT) {
                // The live set is passed, so a task added in this loop is excluded on the next
                // pass.
                val next = nextQueued(activeTaskIds) ?: break
                next.downloadStatus = RemoteDownloadStatus.DOWNLOADING
                next.updatedAt = System.currentTimeMillis() / 1000
                RemoteDownloadTaskStore.save(next)
                activeTaskIds.add(next.taskId)
                toStart.add(next)
            }
        }
        if (toStart.isEmpty()) return
        notify(true)
        for (task in toStart) {
            scope.launch {
                val ok = downloadOne(task)
                finishWorker(task.taskId, ok)
                // Re-pumping after each worker refills the slot it just freed.
                pump()
            }
        }
    }

    /**
     * On success downloadOne has already removed the record, so only the slot is freed here.
     */
    private fun finishWorker(taskId: String, ok: Boolean) {
        synchronized(activeLock) { activeTaskIds.remove(taskId) }
        if (pauseSession) {
            val task = RemoteDownloadTaskStore.load(taskId) ?: return
            task.downloadStatus = RemoteDownloadStatus.PAUSED
            task.updatedAt = System.currentTimeMillis() / 1000
            RemoteDownloadTaskStore.save(task)
            notify(true)
            return
        }
        // A task deleted mid-download loads as null and is not marked FAILED.
        if (!ok && RemoteDownloadTaskStore.load(taskId) != null) {
            val task = RemoteDownloadTaskStore.load(taskId) ?: return
            task.downloadStatus = RemoteDownloadStatus.FAILED
            task.updatedAt = System.currentTimeMillis() / 1000
            RemoteDownloadTaskStore.save(task)
            notify(true)
        }
    }

    /**
     * Picks the first QUEUED task in the order the store returns them.
     */
    private fun nextQueued(excluding: Set<String>): RemoteDownloadTask? =
        RemoteDownloadTaskStore.allTasks().firstOrNull {
            it.downloadStatus == RemoteDownloadStatus.QUEUED && it.taskId !in excluding
        }

    /**
     * Returns true only when the file was downloaded and the import produced a library item.
     */
    private suspend fun downloadOne(task: RemoteDownloadTask): Boolean {
        // A missing source yields false, which finishWorker stores as FAILED.
        val source = RemoteSourceManager.source(task.sourceId) ?: return false
        val temp = ComicLibraryManager.resumeTempFile(task.sourceId, task.remotePath, task.fileName)
        val startOffset = if (temp.exists()) temp.length() else 0L
        val expected = task.bytesDownloaded.coerceAtLeast(0L)
        // Use the recorded progress (capped at the file size) when positive, else the partial file's size.
        val clamped = minOf(expected, startOffset)
        // Example: recorded 5000 bytes with a 3000-byte file resumes at 3000; recorded 0 with a
        // 3000-byte file resumes at 3000; no file resumes at 0.
        val resumeFrom = if (clamped > 0L || startOffset <= 0L) {
            clamped
        } else startOffset

        // A malformed URL string becomes null rather than throwing.
        val fileURL = task.fileURLString?.let { runCatching { URL(it) }.getOrNull() }
        val remotePath = task.remotePath
        val totalHint = task.totalBytes

        val result = RemoteShelfClient.download(
            source = source,
            fileURL = fileURL,
            remotePath = remotePath,
            dest = temp,
            existingBytes = resumeFrom,
            knownTotal = totalHint,
        ) { downloaded, total ->
            if (pauseSession) return@download
            val stored = RemoteDownloadTaskStore.load(task.taskId) ?: return@download
            stored.bytesDownloaded = downloaded
            // Keeps the earlier total when the server reports none.
            stored.totalBytes = total ?: stored.totalBytes
            stored.downloadStatus = RemoteDownloadStatus.DOWNLOADING
            stored.updatedAt = System.currentTimeMillis() / 1000
            RemoteDownloadTaskStore.save(stored)
            // Unforced, so frequent progress updates are throttled.
            notify(false)
        }

        // The task was deleted during the transfer, so the downloaded file is discarded.
        if (RemoteDownloadTaskStore.load(task.taskId) == null) {
            result.getOrNull()?.delete()
            return false
        }
        // Returning false here lets finishWorker store the task as PAUSED.
        if (pauseSession) return false

        return if (result.isSuccess) {
            val item = ComicLibraryManager.importDownloadedFile(result.getOrThrow(), task.fileName)
            // The record is removed even when import returns null; finishWorker then finds no task
            // and stores nothing.
            RemoteDownloadTaskStore.remove(task.taskId)
            notify(true)
            if (item != null) {
                GlobalSetting.app.sendBroadcast(Intent(ComicLibraryManager.LIBRARY_UPDATE))
            }
            item != null
        } else {
            false
        }
    }

    private fun notify(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Forced calls always broadcast; otherwise calls within 350 ms of the last broadcast are
        // dropped, e.g. updates at 100 and 300 ms are skipped and one at 400 ms is sent.
        if (!force && now - lastNotifyAt < 350) return
        lastNotifyAt = now
        // Posted to the main looper, so broadcasts from IO coroutines are sent on the main thread.
        main.post {
            GlobalSetting.app.sendBroadcast(Intent(DOWNLOAD_UPDATE))
        }
    }
}
