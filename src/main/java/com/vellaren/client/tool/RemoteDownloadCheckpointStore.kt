/*
 * Stores resumable download checkpoints in one JSON file, with one entry per source id and remote
 * path. Each public call holds a single lock and reads the whole file through all(). save and
 * remove then rewrite the entire map through write(), so every change is a read-modify-write of
 * the whole store. A missing or unreadable file counts as empty, and the next save replaces it.
 */
package com.vellaren.client.tool

import java.io.File
import org.json.JSONObject

object RemoteDownloadCheckpointStore {
    private const val FILE_NAME = "remote_download_checkpoints.json"
    private val lock = Any()

    private fun storeFile(): File =
        File(File(GlobalSetting.app.filesDir, "remote_download"), FILE_NAME).apply {
            parentFile?.mkdirs()
        }

    /**
     * Paths that differ only in letter case share one checkpoint. For example, if normalizePath
     * returns "/Docs/A.mp4" for source "s1", the key is "s1|/docs/a.mp4".
     */
    fun checkpointKey(sourceId: String, remotePath: String): String =
        "$sourceId|${WebDAVClient.normalizePath(remotePath).lowercase()}"

    fun load(sourceId: String, remotePath: String): RemoteDownloadCheckpoint? = synchronized(lock) {
        all()[checkpointKey(sourceId, remotePath)]
    }

    /**
     * Any earlier checkpoint with the same key is replaced.
     */
    fun save(checkpoint: RemoteDownloadCheckpoint) = synchronized(lock) {
        val checkpoints = all().toMutableMap()
        checkpoints[checkpointKey(checkpoint.sourceId, checkpoint.remotePath)] = checkpoint
        write(checkpoints)
    }

    /**
     * The file is rewritten even when no entry had this key.
     */
    fun remove(sourceId: String, remotePath: String) = synchronized(lock) {
        val checkpoints = all().toMutableMap()
        checkpoints.remove(checkpointKey(sourceId, remotePath))
        write(checkpoints)
    }

    private fun all(): Map<String, RemoteDownloadCheckpoint> {
        val file = storeFile()
        if (!file.exists()) return emptyMap()
        // Any parse failure gives an empty map, so a later save drops every old entry.
        return runCatching {
            val root = JSONObject(file.readText())
            buildMap {
                root.keys().forEach { key ->
                    val item = root.optJSONObject(key) ?: return@forEach
                    put(
                        key,
                        RemoteDownloadCheckpoint(
                            sourceId = item.optString("sourceId"),
                            remotePath = item.optString("remotePath"),
                            fileName = item.optString("fileName"),
                            tempFileName = item.optString("tempFileName"),
                            bytesDownloaded = item.optLong("bytesDownloaded"),
                            totalBytes = item.takeIf { !it.isNull("totalBytes") && it.has("totalBytes") }?.optLong("totalBytes"),
                            updatedAt = item.optLong("updatedAt"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun write(checkpoints: Map<String, RemoteDownloadCheckpoint>) {
        val root = JSONObject()
        checkpoints.forEach { (key, checkpoint) ->
            root.put(
                key,
                JSONObject().apply {
                    put("sourceId", checkpoint.sourceId)
                    put("remotePath", checkpoint.remotePath)
                    put("fileName", checkpoint.fileName)
                    put("tempFileName", checkpoint.tempFileName)
                    put("bytesDownloaded", checkpoint.bytesDownloaded)
                    put("totalBytes", checkpoint.totalBytes ?: JSONObject.NULL)
                    put("updatedAt", checkpoint.updatedAt)
                },
            )
        }
        val file = storeFile()
        file.writeText(root.toString())
    }
}
