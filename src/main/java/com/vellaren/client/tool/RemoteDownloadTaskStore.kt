/*
 * Persists resumable download tasks as one JSON object in a file under the app's files directory.
 * Each task is keyed by its source id plus its lowercased, normalized remote path, so a
 * source/path pair holds at most one task. Every public call runs under a single lock and rereads
 * or rewrites the whole file through all and write. Reads and saves first run a one-time
 * conversion of the older checkpoint file into paused tasks.
 */
package com.vellaren.client.tool

import java.io.File
import java.util.UUID
import org.json.JSONObject

object RemoteDownloadTaskStore {
    private const val FILE_NAME = "remote_download_tasks.json"
    private const val LEGACY_FILE = "remote_download_checkpoints.json"
    /**
     * The getter creates the directory on every access, so callers never see a missing folder.
     */
    private val dir: File get() = File(GlobalSetting.app.filesDir, "remote_download").apply { mkdirs() }
    private val lock = Any()

    /**
     * Lowercasing makes paths that differ only in letter case share one key, and therefore one
     * task entry.
     */
    fun checkpointKey(sourceId: String, remotePath: String) =
        "$sourceId|${WebDAVClient.normalizePath(remotePath).lowercase()}"

    fun allTasks(): List<RemoteDownloadTask> = synchronized(lock) {
        migrateLegacyIfNeeded()
        // Newest createTime comes first, and equal times are ordered by taskId ascending, so the
        // list order is stable.
        all().values.sortedWith(compareByDescending<RemoteDownloadTask> { it.createTime }.thenBy { it.taskId })
    }

    fun load(taskId: String): RemoteDownloadTask? = synchronized(lock) {
        migrateLegacyIfNeeded()
        // This is a linear scan, because the map is keyed by source and path rather than by
        // taskId.
        all().values.firstOrNull { it.taskId == taskId }
    }

    fun load(sourceId: String, remotePath: String): RemoteDownloadTask? = synchronized(lock) {
        migrateLegacyIfNeeded()
        all()[checkpointKey(sourceId, remotePath)]
    }

    fun save(task: RemoteDownloadTask) {
        synchronized(lock) {
            migrateLegacyIfNeeded()
            val all = all().toMutableMap()
            // A task with the same source and path replaces the previous entry, even if its taskId
            // differs.
            all[checkpointKey(task.sourceId, task.remotePath)] = task
            write(all)
        }
    }

    fun remove(taskId: String) {
        synchronized(lock) {
            val all = all().toMutableMap()
            // An unknown taskId returns before write and leaves the file untouched. Unlike the
            // other public methods, this one does not run the legacy conversion.
            val key = all.entries.firstOrNull { it.value.taskId == taskId }?.key ?: return
            all.remove(key)
            write(all)
        }
    }

    private fun all(): Map<String, RemoteDownloadTask> {
        val f = File(dir, FILE_NAME)
        // A missing file means no tasks, not an error.
        if (!f.exists()) return emptyMap()
        return try {
            val obj = JSONObject(f.readText())
            buildMap {
                obj.keys().forEach { k ->
                    val item = obj.optJSONObject(k) ?: return@forEach
                    put(k, RemoteDownloadTask(
                        taskId = item.optString("taskId"),
                        sourceId = item.optString("sourceId"),
                        sourceType = item.optString("sourceType"),
                        remotePath = item.optString("remotePath"),
                        fileName = item.optString("fileName"),
                        fileURLString = item.optString("fileURLString").ifEmpty { null },
                        tempFileName = item.optString("tempFileName"),
                        bytesDownloaded = item.optLong("bytesDownloaded"),
                        totalBytes = if (item.has("totalBytes") && !item.isNull("totalBytes")) item.optLong("totalBytes") else null,
                        status = item.optInt("status"),
                        createTime = item.optLong("createTime"),
                        updatedAt = item.optLong("updatedAt"),
                    ))
                }
            }
        } catch (_: Throwable) {
            // Any read or parse failure yields an empty map, so the next save overwrites the
            // unreadable file with only the task being saved.
            emptyMap()
        }
    }

    private fun write(all: Map<String, RemoteDownloadTask>) {
        val obj = JSONObject()
        all.forEach { (k, t) ->
            val item = JSONObject()
            item.put("taskId", t.taskId)
            item.put("sourceId", t.sourceId)
            item.put("sourceType", t.sourceType)
            item.put("remotePath", t.remotePath)
            item.put("fileName", t.fileName)
            // A null URL is stored as an empty string, and all turns an empty string back into
            // null.
            item.put("fileURLString", t.fileURLString ?: "")
            item.put("tempFileName", t.tempFileName)
            item.put("bytesDownloaded", t.bytesDownloaded)
            // JSONObject.NULL keeps the key present, which matches the has/isNull check on read.
            item.put("totalBytes", t.totalBytes ?: JSONObject.NULL)
            item.put("status", t.status)
            item.put("createTime", t.createTime)
            item.put("updatedAt", t.updatedAt)
            obj.put(k, item)
        }
        // The whole file is rewritten each time rather than one entry being patched.
        File(dir, FILE_NAME).writeText(obj.toString())
    }

    // Converts old checkpoint entries into paused tasks, once, when no task file exists yet.
    private fun migrateLegacyIfNeeded() {
        val target = File(dir, FILE_NAME)
        val legacy = File(dir, LEGACY_FILE)
        // This runs only while the new file is absent and the old one exists. Once the new file is
        // written, its presence stops the conversion on every later call.
        if (target.exists() || !legacy.exists()) return
        // If the old file cannot be parsed, nothing is written, so the check repeats on each later
        // call.
        val obj = runCatching { JSONObject(legacy.readText()) }.getOrNull() ?: return
        val all = buildMap {
            // The value is in seconds since the epoch.
            val now = System.currentTimeMillis() / 1000
            obj.keys().forEach { k ->
                val item = obj.optJSONObject(k) ?: return@forEach
                put(k, RemoteDownloadTask(
                    taskId = UUID.randomUUID().toString(),
                    sourceId = item.optString("sourceId"),
                    sourceType = "",
                    remotePath = item.optString("remotePath"),
                    fileName = item.optString("fileName"),
                    tempFileName = item.optString("tempFileName"),
                    bytesDownloaded = item.optLong("bytesDownloaded"),
                    totalBytes = if (item.has("totalBytes") && !item.isNull("totalBytes")) item.optLong("totalBytes") else null,
                    status = RemoteDownloadStatus.PAUSED.raw,
                    createTime = item.optLong("updatedAt").takeIf { it > 0 } ?: now,
                    updatedAt = now,
                ))
            }
        }
        write(all)
        // The old file is deleted only after the new one has been written.
        legacy.delete()
    }
}
