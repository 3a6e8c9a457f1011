/*
 * Holds all comic bookmarks in an in-memory list loaded from a JSON index under the app data
 * folder. Every mutating method edits the list, rewrites the whole index file, then broadcasts
 * BOOKMARK_UPDATE. When nothing changed, it returns early without writing or broadcasting. init
 * must run before any other call, since app is lateinit. displayModels joins each bookmark with
 * its comic from ComicLibraryManager to build list rows.
 */
package com.vellaren.client.manager

import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellaren.client.R
import com.vellaren.client.model.ComicBookmarkRecord
import com.vellaren.client.model.ComicItemModel
import com.vellaren.client.model.ComicReadStatus
import com.vellaren.client.tool.ArchivePathUtils
import com.vellaren.client.tool.ColorDefine

import java.io.File
import java.util.UUID

/** 书签列表管理（comic_bookmarks.json），广播 BOOKMARK_UPDATE。 */
object ComicBookmarkManager {
    const val BOOKMARK_UPDATE = "vellaren.comicBookmarkDidUpdate"

    private lateinit var app: Context
    private val gson = Gson()
    private const val INDEX_FILE = "comic_bookmarks.json"

    /**
     * In-memory copy of the index; reload replaces it from disk, and save replaces it with a fresh
     * copy of what it writes.
     */
    private var bookmarks = mutableListOf<ComicBookmarkRecord>()

    fun init(context: Context) {
        app = context.applicationContext
        reload()
    }

    /**
     * A missing file and unparsable JSON both leave an empty list rather than throwing. An
     * unreadable index stays on disk until the next save overwrites it.
     */
    fun reload(): List<ComicBookmarkRecord> {
        ensureFolder()
        val file = indexFile()
        if (!file.exists()) {
            bookmarks = mutableListOf()
            return bookmarks
        }
        return try {
            val type = object : TypeToken<List<ComicBookmarkRecord>>() {}.type
            val list: List<ComicBookmarkRecord> = gson.fromJson(file.readText(), type) ?: emptyList()
            bookmarks = list.toMutableList()
            bookmarks
        } catch (_: Exception) {
            bookmarks = mutableListOf()
            bookmarks
        }
    }

    fun bookmark(id: String): ComicBookmarkRecord? {
        return bookmarks.firstOrNull { it.bookmarkId == id }
    }

    /**
     * Newest first by createTime; an item with no bookmarks gives an empty list.
     */
    fun bookmarks(itemId: String): List<ComicBookmarkRecord> {
        return bookmarks.filter { it.itemId == itemId }.sortedByDescending { it.createTime }
    }

    fun bookmark(itemId: String, pageIndex: Int): ComicBookmarkRecord? {
        return bookmarks.firstOrNull { it.itemId == itemId && it.pageIndex == pageIndex }
    }

    fun hasBookmark(itemId: String, pageIndex: Int): Boolean {
        return bookmark(itemId, pageIndex) != null
    }

    /**
     * add keeps at most one bookmark per item and page. Adding again for the same pair keeps its
     * id and createTime and replaces only title and note. A blank or whitespace-only note is
     * stored as null.
     */
    fun add(itemId: String, title: String, pageIndex: Int, note: String?): ComicBookmarkRecord {
        val trimmed = note?.trim()
        val notePart = trimmed?.takeIf { it.isNotEmpty() }

        val existingIndex = bookmarks.indexOfFirst { it.itemId == itemId && it.pageIndex == pageIndex }
        if (existingIndex >= 0) {
            bookmarks[existingIndex] = bookmarks[existingIndex].copy(title = title, note = notePart)
            save(bookmarks)
            notifyUpdate()
            return bookmarks[existingIndex]
        }

        val record = ComicBookmarkRecord(
            bookmarkId = UUID.randomUUID().toString(),
            itemId = itemId,
            title = title,
            pageIndex = pageIndex,
            note = notePart
        )
        bookmarks.add(record)
        save(bookmarks)
        notifyUpdate()
        return record
    }

    fun delete(bookmarkId: String) {
        delete(setOf(bookmarkId))
    }

    /**
     * The size comparison detects whether anything was removed, so ids that match nothing cause no
     * write and no broadcast.
     */
    fun delete(bookmarkIds: Set<String>) {
        if (bookmarkIds.isEmpty()) return
        val before = bookmarks.size
        bookmarks.removeAll { bookmarkIds.contains(it.bookmarkId) }
        if (bookmarks.size == before) return
        save(bookmarks)
        notifyUpdate()
    }

    fun delete(itemId: String, pageIndex: Int) {
        val before = bookmarks.size
        bookmarks.removeAll { it.itemId == itemId && it.pageIndex == pageIndex }
        if (bookmarks.size == before) return
        save(bookmarks)
        notifyUpdate()
    }

    fun deleteByItemIds(itemIds: Set<String>) {
        if (itemIds.isEmpty()) return
        val before = bookmarks.size
        bookmarks.removeAll { itemIds.contains(it.itemId) }
        if (bookmarks.size == before) return
        save(bookmarks)
        notifyUpdate()
    }

    /**
     * Retitles every bookmark of the item in one pass and saves once, skipping records that
     * already carry the title.
     */
    fun updateTitle(itemId: String, title: String) {
        var changed = false
        for (i in bookmarks.indices) {
            if (bookmarks[i].itemId == itemId && bookmarks[i].title != title) {
                bookmarks[i] = bookmarks[i].copy(title = title)
                changed = true
            }
        }
        if (!changed) return
        save(bookmarks)
        notifyUpdate()
    }

    /**
     * By title uses ArchivePathUtils.comparePath, with newer createTime first among equal titles;
     * otherwise newest first.
     */
    fun sortedBookmarks(byTitle: Boolean): List<ComicBookmarkRecord> {
        return if (byTitle) {
            bookmarks.sortedWith { a, b ->
                val byTitleCmp = ArchivePathUtils.comparePath(a.title, b.title)
                if (byTitleCmp != 0) byTitleCmp else b.createTime.compareTo(a.createTime)
            }
        } else {
            bookmarks.sortedByDescending { it.createTime }
        }
    }

    /**
     * Each row's itemId is the bookmarkId, not the comic's id. When the comic is not in the
     * library, the row falls back to a fixed cover color, UNREAD and an empty file path.
     */
    fun displayModels(byTitle: Boolean): List<ComicItemModel> {
        return sortedBookmarks(byTitle).map { bookmark ->
            val comic = ComicLibraryManager.comic(bookmark.itemId)
            // pageIndex is zero-based, so index 4 is shown as page 5 through the format string.
            val pageText = app.getString(R.string.bookmark_page_format, bookmark.pageIndex + 1)
            val note = bookmark.note
            // A non-empty note goes on a second line under the title.
            val displayTitle = if (!note.isNullOrEmpty()) "${bookmark.title}\n${bookmark.note}" else bookmark.title
            ComicItemModel(
                itemId = bookmark.bookmarkId,
                coverColor = comic?.coverColor ?: ColorDefine.hex("#E8E8E8"),
                title = displayTitle,
                badge = pageText,
                progress = pageText,
                createTime = bookmark.createTime,
                lastViewTime = bookmark.createTime,
                readStatus = comic?.readStatus ?: ComicReadStatus.UNREAD,
                readPage = bookmark.pageIndex,
                filePath = comic?.filePath ?: "",
                coverPath = comic?.coverPath,
                fileMd5 = comic?.fileMd5
            )
        }
    }

    private fun ensureFolder() {
        File(app.applicationInfo.dataDir, "app_support").mkdirs()
    }

    private fun indexFile(): File {
        return File(File(app.applicationInfo.dataDir, "app_support"), INDEX_FILE)
    }

    /**
     * Writes the whole list each time; a failing write throws after the in-memory list has already
     * been replaced.
     */
    private fun save(list: List<ComicBookmarkRecord>) {
        ensureFolder()
        bookmarks = list.toMutableList()
        indexFile().writeText(gson.toJson(list))
    }

    /**
     * The broadcast carries no extras, so receivers re-query this object for the new state.
     */
    private fun notifyUpdate() {
        app.sendBroadcast(Intent(BOOKMARK_UPDATE))
    }
}
