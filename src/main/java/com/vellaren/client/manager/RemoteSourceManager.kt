/*
 * Keeps remote source records as a JSON array in app_support/remote_sources.json under the app
 * data directory, with an in-memory copy in sources. init must run first, because app is lateinit
 * and every file access and broadcast goes through it. add, update, delete and clearAll each read
 * the file again rather than the cached list, change it, write it back, refresh sources and then
 * broadcast REMOTE_UPDATE. reload replaces the cache from disk without broadcasting.
 */
package com.vellaren.client.manager

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellaren.client.model.RemoteSourceRecord
import java.io.File

object RemoteSourceManager {

    const val REMOTE_UPDATE = "vellaren.remoteSourceDidUpdate"
    private const val INDEX_FILE = "remote_sources.json"

    /**
     * Set by init; any call that reaches indexFile or notifyUpdate before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Context
    private val gson = Gson()

    var sources: MutableList<RemoteSourceRecord> = mutableListOf()
        private set

    fun init(context: Context) {
        app = context.applicationContext
        reload()
    }

    /**
     * Searches only the cached list, returning the first record whose sourceId matches, or null.
     */
    fun source(sourceId: String): RemoteSourceRecord? =
        sources.find { it.sourceId == sourceId }

    fun reload(): List<RemoteSourceRecord> {
        val file = indexFile()
        val list = if (file.exists()) {
            val type = object : TypeToken<List<RemoteSourceRecord>>() {}.type
            gson.fromJson<List<RemoteSourceRecord>>(file.readText(), type) ?: emptyList()
        } else {
            emptyList()
        }
        sources = list.toMutableList()
        return sources
    }

    /**
     * No duplicate check: a repeated sourceId is appended again, and source and update then match
     * only the first copy.
     */
    fun add(source: RemoteSourceRecord): RemoteSourceRecord {
        val list = loadAll().toMutableList()
        list.add(source)
        save(list)
        notifyUpdate()
        return source
    }

    fun update(source: RemoteSourceRecord) {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.sourceId == source.sourceId }
        // An unknown sourceId writes nothing and sends no broadcast.
        if (idx < 0) return
        list[idx] = source
        save(list)
        notifyUpdate()
    }

    /**
     * Removes every record with this id, and still saves and broadcasts when none matched.
     */
    fun delete(sourceId: String) {
        var list = loadAll()
        list = list.filter { it.sourceId != sourceId }
        save(list)
        notifyUpdate()
    }

    fun clearAll() {
        save(emptyList())
        notifyUpdate()
    }

    private fun loadAll(): List<RemoteSourceRecord> {
        val file = indexFile()
        if (!file.exists()) return emptyList()
        val type = object : TypeToken<List<RemoteSourceRecord>>() {}.type
        // Gson yields null for blank file text, which falls back to an empty list.
        return gson.fromJson(file.readText(), type) ?: emptyList()
    }

    private fun save(list: List<RemoteSourceRecord>) {
        indexFile().writeText(gson.toJson(list))
        sources = list.toMutableList()
    }

    private fun indexFile(): File {
        // mkdirs runs on every call so the directory exists before any read or write.
        val dir = File(app.applicationInfo.dataDir, "app_support").apply { mkdirs() }
        return File(dir, INDEX_FILE)
    }

    private fun notifyUpdate() {
        app.sendBroadcast(Intent(REMOTE_UPDATE))
    }
}
