/*
 * Keeps the comic library index, a JSON list of ComicItemRecord stored under the app data
 * directory and mirrored in memory as the comics list. Every mutating method loads records from
 * disk, edits them, and then calls applyRecords, which replaces comics and rewrites the file;
 * several then broadcast LIBRARY_UPDATE. Local files, share-staged files in Incoming and finished
 * background downloads all enter through importOne, which rejects duplicates by MD5 and by
 * relative path, places the file under Library, generates a cover and appends a record. init must
 * run before anything else because it sets the context. It also installs a bundled guide PDF from
 * assets as a fixed item unless a preference says the user deleted it.
 */
package com.vellaren.client.manager

import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vellaren.client.model.ComicImportResult
import com.vellaren.client.model.ComicItemModel
import com.vellaren.client.model.ComicItemRecord
import com.vellaren.client.model.ComicReadStatus
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.network.ApiCrypto
import com.vellaren.client.tool.ComicFileSupport
import com.vellaren.client.tool.GlobalSetting
import com.vellaren.client.tool.RemoteDownloadTaskStore
import java.io.File
import java.net.URL
import java.util.UUID

object ComicLibraryManager {

    const val LIBRARY_FOLDER = "Library"
    const val INCOMING_FOLDER = "Incoming"
    private const val INDEX_FILE = "library_index.json"
    private const val PREFS = "comic_library_prefs"
    const val LIBRARY_UPDATE = "vellaren.comicLibraryDidUpdate"
    const val BUILTIN_GUIDE_ITEM_ID = "builtin.feature.guide"
    private const val BUILTIN_GUIDE_FILE_NAME = "爱看漫阅功能导览.pdf"
    private const val BUILTIN_GUIDE_LIBRARY_REL = "$LIBRARY_FOLDER/$BUILTIN_GUIDE_FILE_NAME"
    private const val BUILTIN_ASSET_PATH = "Builtin/$BUILTIN_GUIDE_FILE_NAME"
    private const val BUILTIN_COVER_ASSET_PATH = "Builtin/爱看漫阅功能导览_cover.jpg"
    private const val BUILTIN_GUIDE_TITLE = "爱看漫阅功能导览"
    private const val KEY_BUILTIN_REMOVED = "builtin_feature_guide_removed"

    /**
     * Set only by init; any method that touches it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: android.content.Context

    private val gson = Gson()

    /**
     * Replaced with a new list by applyRecords and reloadLibrary rather than edited in place, so a
     * caller holding an earlier reference keeps the old snapshot.
     */
    var comics: MutableList<ComicItemModel> = mutableListOf()
        private set

    /** 喜欢的书籍 */
    fun favoriteComics(): List<ComicItemModel> = comics.filter { it.isFavorite }

    /** 最近阅读（有阅读进度的漫画） */
    fun recentReadComics(): List<ComicItemModel> = comics.filter { hasReadingProgress(it) }

    /**
     * Names are stored lowercased, so add and remove match regardless of case.
     */
    private val shareImportBlocklist = mutableSetOf<String>()

    /**
     * The guide is installed before the first reload, and reloadLibrary installs it again against
     * its own filtered list.
     */
    fun init(context: android.content.Context) {
        app = context.applicationContext
        ComicReaderCache.init(app)
        ComicCoverManager.init(app)
        GlobalSetting.attach(app)
        installBuiltinGuideIntoLibrary()
        reloadLibrary()
    }

    /** 批量设置喜欢状态（一次写入 + 一次广播） */
    @Synchronized
    fun setFavorite(ids: Set<String>, favorite: Boolean) {
        if (ids.isEmpty()) return
        // Seconds since the epoch as a Double, keeping milliseconds as the fraction.
        val now = System.currentTimeMillis() / 1000.0
        var records = loadRecords().toMutableList()
        var changed = false
        for (i in records.indices) {
            // Records outside ids, or already in the requested state, are skipped, so an existing
            // favoriteTime is not reset by a repeated call.
            if (records[i].itemId !in ids) continue
            if (records[i].isFavorite == favorite) continue
            records[i].isFavorite = favorite
            // Unfavoriting clears the timestamp instead of keeping the old one.
            records[i].favoriteTime = if (favorite) now else null
            changed = true
        }
        // Nothing changed means no write and no broadcast.
        if (!changed) return
        applyRecords(records)
        notifyUpdate(app)
    }

    /** 批量设置置顶（一次写入 + 一次广播） */
    @Synchronized
    fun setPinned(ids: Set<String>, pinned: Boolean) {
        if (ids.isEmpty()) return
        val now = System.currentTimeMillis() / 1000.0
        var records = loadRecords().toMutableList()
        var changed = false
        for (i in records.indices) {
            if (records[i].itemId !in ids) continue
            if (records[i].isPinned == pinned) continue
            records[i].isPinned = pinned
            // Same rule as favorites: pinTime is set on pin and cleared to null on unpin.
            records[i].pinTime = if (pinned) now else null
            changed = true
        }
        if (!changed) return
        applyRecords(records)
        notifyUpdate(app)
    }

    /** 重命名漫画标题（仅改 title，保持文件路径与引用关系不变） */
    @Synchronized
    fun renameItem(itemId: String, title: String): Boolean {
        val next = title.trim()
        // A title that is blank after trimming is rejected with false.
        if (next.isEmpty()) return false
        val records = loadRecords().toMutableList()
        val idx = records.indexOfFirst { it.itemId == itemId }
        if (idx < 0) return false
        // An identical title counts as success but skips the write and the broadcast.
        if (records[idx].title == next) return true
        records[idx] = records[idx].copy(title = next)
        applyRecords(records)
        // Bookmarks keep their own copy of the title, so they are updated after the index is
        // written.
        ComicBookmarkManager.updateTitle(itemId, next)
        notifyUpdate(app)
        return true
    }

    /** 保存自定义封面并写入记录（ComicCoverManager） */
    @Synchronized
    fun setCustomCover(itemId: String, bitmap: android.graphics.Bitmap): Boolean {
        // The image is saved before the record is looked up; a null path from the saver returns
        // false.
        val coverPath = ComicCoverManager.saveCustomCover(bitmap, itemId) ?: return false
        val records = loadRecords().toMutableList()
        val idx = records.indexOfFirst { it.itemId == itemId }
        if (idx < 0) return false
        records[idx] = records[idx].copy(coverPath = coverPath)
        applyRecords(records)
        notifyUpdate(app)
        return true
    }

    private fun hasReadingProgress(item: ComicItemModel): Boolean {
        // Any one signal counts: a status other than UNREAD, a page past the first, or stored
        // progress text. An unread item at page 0 with null progress is left out.
        if (item.readStatus != ComicReadStatus.UNREAD) return true
        if (item.readPage > 0) return true
        return item.progress != null
    }

    @Synchronized
    fun reloadLibrary(): Int {
        ensureLibrary()
        // Records pointing at cached remote covers are dropped here, and their files and covers
        // are deleted.
        var records = loadRecords().filter { !purgeSpuriousRecord(it) }.toMutableList()
        var filtered = records.filter {
            isBuiltinGuidePath(it.filePath) || File(documents(), it.filePath).exists()
        }.toMutableList()
        // Legacy copies are removed before installing, so the list handed to the installer holds
        // only the canonical guide entry. Given a list, the installer edits it in place and does
        // not save.
        removeLegacyBuiltinGuideCopies(filtered)
        installBuiltinGuideIntoLibrary(filtered)
        filtered = filtered.map { repairMissingCover(it) }.toMutableList()
        comics = filtered.map { ComicItemModel(it) }.toMutableList()
        // Written straight to disk; reloading sends no broadcast.
        saveRecords(filtered)
        return 0
    }

    fun isBuiltinGuide(itemId: String): Boolean = itemId == BUILTIN_GUIDE_ITEM_ID

    /**
     * Records with this prefix are exempt from file existence checks, hashing and file deletion.
     */
    private fun isBuiltinGuidePath(filePath: String): Boolean =
        filePath.startsWith("builtin://")

    private fun prefs() = app.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    private fun builtinGuideAssetExists(): Boolean =
        try {
            // Opening and closing the asset is enough to probe whether it is bundled.
            app.assets.open(BUILTIN_ASSET_PATH).close()
            true
        } catch (_: Exception) {
            false
        }

    @Synchronized
    private fun installBuiltinGuideIntoLibrary(records: MutableList<ComicItemRecord>? = null) {
        val prefs = prefs()
        // This flag is set when the user deletes the guide, so it is not reinstalled afterwards.
        if (prefs.getBoolean(KEY_BUILTIN_REMOVED, false)) return
        if (!builtinGuideAssetExists()) return

        ensureLibrary()
        val libraryFile = File(libraryDir(), BUILTIN_GUIDE_FILE_NAME)
        // The asset is copied only when the library copy is missing or empty.
        if (!libraryFile.exists() || libraryFile.length() == 0L) {
            try {
                app.assets.open(BUILTIN_ASSET_PATH).use { input ->
                    libraryFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (_: Exception) {
                // A failed copy returns before any record is touched.
                return
            }
        }

        // With no list given, the records are loaded here and saved at the end. With a list given,
        // the caller's list is edited and saving is left to the caller.
        val items = records ?: loadRecords().toMutableList()
        val coverRel = installBuiltinGuideCover()
        val existingIndex = items.indexOfFirst { it.itemId == BUILTIN_GUIDE_ITEM_ID }
        if (existingIndex >= 0) {
            val item = items[existingIndex]
            // A user-renamed title survives unless it is blank. The path is forced to the Library
            // copy, and the cover is replaced only when one was installed.
            items[existingIndex] = item.copy(
                title = item.title.trim().ifEmpty { BUILTIN_GUIDE_TITLE },
                filePath = BUILTIN_GUIDE_LIBRARY_REL,
                coverPath = coverRel ?: item.coverPath
            )
        } else {
            items.add(
                ComicItemRecord(
                    itemId = BUILTIN_GUIDE_ITEM_ID,
                    title = BUILTIN_GUIDE_TITLE,
                    filePath = BUILTIN_GUIDE_LIBRARY_REL,
                    coverColorHex = "#FFFFFF",
                    coverPath = coverRel,
                    createTime = System.currentTimeMillis() / 1000.0,
                    readStatus = ComicReadStatus.UNREAD.value
                )
            )
        }

        if (records == null) {
            // Saved without a broadcast.
            applyRecords(items.map { repair(it) })
        }
    }

    private fun installBuiltinGuideCover(): String? {
        val coverFile = ComicCoverManager.coverFile(BUILTIN_GUIDE_ITEM_ID)
        // An existing non-empty cover is reused. The returned path is relative, in the form
        // Covers/<name>.
        if (coverFile.exists() && coverFile.length() > 0L) {
            return "Covers/${coverFile.name}"
        }
        return try {
            app.assets.open(BUILTIN_COVER_ASSET_PATH).use { input ->
                coverFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            "Covers/${coverFile.name}"
        } catch (_: Exception) {
            // Null tells the caller to keep whatever cover path the record already had.
            null
        }
    }

    private fun removeLegacyBuiltinGuideCopies(records: MutableList<ComicItemRecord>) {
        // Iterating from the end lets removeAt run without shifting indices still to be visited.
        for (index in records.indices.reversed()) {
            val item = records[index]
            if (item.itemId == BUILTIN_GUIDE_ITEM_ID) continue
            val fileName = File(item.filePath).name
            // A copy is recognised by the exact guide file name, or by a name starting with the
            // guide title followed by an underscore.
            val isLegacyGuide = fileName == BUILTIN_GUIDE_FILE_NAME
                    || fileName.startsWith("${BUILTIN_GUIDE_TITLE}_")
            if (!isLegacyGuide) continue
            if (!isBuiltinGuidePath(item.filePath)) {
                // The file is deleted, then the cover, and the record is dropped from the caller's
                // list.
                File(documents(), item.filePath).delete()
            }
            ComicCoverManager.deleteCover(item.itemId, item.coverPath)
            records.removeAt(index)
        }
    }

    fun comic(itemId: String): ComicItemModel? = comics.firstOrNull { it.itemId == itemId }

    fun fileFor(itemId: String): File? {
        // The in-memory list is checked first, then the index on disk.
        val filePath = comics.firstOrNull { it.itemId == itemId }?.filePath
            ?: loadRecords().firstOrNull { it.itemId == itemId }?.filePath
            ?: return null
        if (isBuiltinGuidePath(filePath)) {
            installBuiltinGuideIntoLibrary()
            val libFile = File(documents(), BUILTIN_GUIDE_LIBRARY_REL)
            return if (libFile.exists()) libFile else null
        }
        val file = File(documents(), filePath)
        // Null when the indexed file is no longer on disk.
        return if (file.exists()) file else null
    }

    @Synchronized
    fun markViewed(itemId: String) {
        val records = loadRecords().toMutableList()
        val idx = records.indexOfFirst { it.itemId == itemId }
        if (idx >= 0) {
            // Edits the loaded record in place; no broadcast is sent.
            records[idx].lastViewTime = System.currentTimeMillis() / 1000.0
            applyRecords(records)
        }
    }

    /** 同步阅读进度（书架「最近阅读」与 readStatus） */
    @Synchronized
    fun updateReadingProgress(itemId: String, page: Int, total: Int) {
        // A non-positive total is ignored, which also keeps the percent division away from zero.
        if (total <= 0) return
        val records = loadRecords().toMutableList()
        val idx = records.indexOfFirst { it.itemId == itemId }
        if (idx < 0) return

        // Out-of-range pages are clamped, e.g. page 12 of 10 becomes 9.
        val safePage = page.coerceIn(0, total - 1)
        // One-based percent: page 4 of 10 gives 5*100/10 = 50; page 9 of 10 gives 100, which marks
        // the item READ.
        val percent = ((safePage + 1) * 100 / total).coerceIn(0, 100)
        val fileName = java.io.File(records[idx].filePath).name

        records[idx].readPage = safePage
        records[idx].lastViewTime = System.currentTimeMillis() / 1000.0
        records[idx].progress =
            if (ComicFileSupport.isImageReader(fileName)) null else progressText(safePage, total)
        records[idx].readStatus = when {
            percent >= 100 -> ComicReadStatus.READ
            else -> ComicReadStatus.READING
        }.value

        applyRecords(records)
    }

    private fun progressText(pageIndex: Int, pageCount: Int): String {
        // Integer division can give 0 on long books, e.g. page 0 of 300 gives 100/300 = 0, so the
        // text is raised to 1% to show the book has been started.
        val percent = ((pageIndex + 1) * 100 / pageCount).coerceIn(0, 100)
        return when {
            percent >= 100 -> "100%"
            percent < 1 -> "1%"
            else -> "$percent%"
        }
    }

    /** 删除书库条目及其文件、封面与书签 */
    @Synchronized
    fun deleteItems(ids: Set<String>) {
        var records = loadRecords().toMutableList()
        // Walks backwards so removeAt does not skip the next record.
        var i = records.size - 1
        while (i >= 0) {
            if (records[i].itemId in ids) {
                val item = records[i]
                if (item.itemId == BUILTIN_GUIDE_ITEM_ID) {
                    // Deleting the guide records the removal, so neither init nor reload adds it
                    // back.
                    prefs().edit().putBoolean(KEY_BUILTIN_REMOVED, true).apply()
                }
                if (!isBuiltinGuidePath(item.filePath)) {
                    File(documents(), item.filePath).delete()
                }
                ComicCoverManager.deleteCover(item.itemId, item.coverPath)
                records.removeAt(i)
            }
            i--
        }
        // The index is rewritten even when no id matched. Bookmarks are removed for every
        // requested id, and no broadcast is sent.
        applyRecords(records)
        ComicBookmarkManager.deleteByItemIds(ids)
    }

    /** 清除内置导览的已删除标记 */
    fun clearBuiltinGuideRemovedFlag() {
        // The next call to the installer, such as init, reload or fileFor, will restore the guide.
        prefs().edit().remove(KEY_BUILTIN_REMOVED).apply()
    }

    fun notifyUpdate(context: android.content.Context) {
        // Receivers listening for this action reload the library.
        context.sendBroadcast(Intent(LIBRARY_UPDATE))
    }

    // --- 系统分享导入 ---

    fun addShareImportBlock(fileName: String) {
        shareImportBlocklist.add(fileName.lowercase())
    }

    fun removeShareImportBlock(fileName: String) {
        shareImportBlocklist.remove(fileName.lowercase())
    }

    /** 分享文件先落盘到 Incoming 暂存区 */
    fun stageShareFile(
        context: android.content.Context,
        uri: Uri,
        fileName: String,
    ): File? {
        // Unsupported names are rejected before anything is copied.
        if (!ComicFileSupport.isSupported(fileName)) return null
        // uniqueFile picks a free name in Incoming, so staging never overwrites an earlier share.
        val target = uniqueFile(incomingDir(), fileName)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        } catch (_: Exception) {
            return null
        }
        return target
    }

    /** 用户确认后落库 */
    @Synchronized
    fun commitShareImport(staged: File): ComicImportResult? {
        // move = true, so on success the staged file leaves Incoming and ends up under Library.
        ensureLibrary()
        val records = loadRecords().toMutableList()
        val importedPaths = records.map { it.filePath.lowercase() }.toMutableSet()
        val existingMd5 = prepareExistingMd5(records)
        val result = importOne(
            source = staged,
            records = records,
            importedPaths = importedPaths,
            existingMd5 = existingMd5,
            move = true,
        ) ?: return null
        applyRecords(records.map { repair(it) })
        return result
    }

    fun discardShareImport(fileName: String, staged: File?) {
        // Deletes the staged file and lifts the block on the name.
        staged?.delete()
        removeShareImportBlock(fileName)
    }

    /** 导入到本地书库的会话计数，递增即取消当前会话 */
    private var importToLocalSession = 0

    /**
     * Counts reported to the caller of a batch import to the local library.
     */
    data class ImportToLocalResult(
        val imported: Int,
        val failed: Int,
        val cancelled: Boolean,
        val duplicated: Int = 0,
        val items: List<ComicImportResult> = emptyList(),
    )

    /**
     * One remote file selected for import; URL and size are optional.
     */
    data class WebDAVImportItem(
        val remotePath: String,
        val fileName: String,
        val fileURL: URL? = null,
        val fileSize: Long? = null,
    )

    fun beginImportToLocalLibrary(): Int {
        /**
         * Returns a fresh token. Both begin and cancel increment the counter, so any earlier token
         * stops matching the current value.
         */
        importToLocalSession++
        return importToLocalSession
    }

    fun cancelImportToLocalLibrary() {
        importToLocalSession++
    }

    /** 交给后台下载队列，完成后再落库 */
    suspend fun importWebDAVToLocalLibrary(
        session: Int,
        source: RemoteSourceRecord,
        items: List<WebDAVImportItem>,
        onProgress: (Int, Int, Double, Long, Long) -> Unit,
    ): ImportToLocalResult {
        // All items go to the download queue and are reported as imported with no failures;
        // records are created later, one by one, by importDownloadedFile.
        RemoteDownloadManager.enqueue(source, items)
        return ImportToLocalResult(items.size, 0, false)
    }

    /** 断点续传缓存路径（Incoming 目录） */
    fun resumeTempFile(sourceId: String, remotePath: String, fileName: String): File {
        val incoming = incomingDir()
        // The name depends only on the source id and remote path, so a restarted download finds
        // the same partial file. For example, vol1.cbz becomes <md5>.part.cbz and README becomes
        // <md5>.part.
        val key = ApiCrypto.md5(RemoteDownloadTaskStore.checkpointKey(sourceId, remotePath))
        val ext = fileName.substringAfterLast('.', "")
        val name = if (ext.isEmpty()) "$key.part" else "$key.part.$ext"
        return File(incoming, name)
    }

    /** 后台下载完成后落库 */
    @Synchronized
    fun importDownloadedFile(file: File, fileName: String): ComicImportResult? {
        ensureLibrary()
        val records = loadRecords().toMutableList()
        val importedPaths = records.map { it.filePath.lowercase() }.toMutableSet()
        val existingMd5 = prepareExistingMd5(records)
        val result = importOne(
            source = file,
            records = records,
            importedPaths = importedPaths,
            existingMd5 = existingMd5,
            move = true,
            preferredFileName = fileName,
        )
        if (result == null) {
            // On failure the downloaded file is deleted.
            file.delete()
            return null
        }
        // A new item is saved and reported to ComicsUploadGate. For a duplicate, importOne has
        // already removed the download, and saving persists only hashes filled in by
        // prepareExistingMd5.
        if (!result.isDuplicate) {
            applyRecords(records.map { repair(it) })
            ComicsUploadGate.recordImport(null, listOf(result)) {}
        } else {
            saveRecords(records)
        }
        return result
    }

    private fun uniqueIncomingFile(name: String): File = uniqueFile(incomingDir(), name)

    /** 批量导入本地文件 */
    @Synchronized
    fun importFiles(files: List<File>): List<ComicImportResult> {
        ensureLibrary()
        val records = loadRecords().toMutableList()
        val importedPaths = records.map { it.filePath.lowercase() }.toMutableSet()
        val existingMd5 = prepareExistingMd5(records)
        val results = mutableListOf<ComicImportResult>()
        // The sets are shared across the batch, so a file repeated within the same batch is caught
        // as a duplicate.
        for (file in files) {
            importOne(
                source = file,
                records = records,
                importedPaths = importedPaths,
                existingMd5 = existingMd5,
                move = false,
            )?.let { results.add(it) }
        }
        // Results include duplicates, so the index is also saved when every file was a duplicate.
        if (results.isNotEmpty()) {
            applyRecords(records.map { repair(it) })
        }
        return results
    }

    @Synchronized
    fun importLibraryFile(dest: File): ComicImportResult? {
        ensureLibrary()
        val records = loadRecords().toMutableList()
        val importedPaths = records.map { it.filePath.lowercase() }.toMutableSet()
        val existingMd5 = prepareExistingMd5(records)
        val result = importOne(
            source = dest,
            records = records,
            importedPaths = importedPaths,
            existingMd5 = existingMd5,
            move = false,
            relative = "$LIBRARY_FOLDER/${dest.name}",
        ) ?: return null
        applyRecords(records.map { repair(it) })
        app.sendBroadcast(Intent(LIBRARY_UPDATE))
        return result
    }

    /**
     * Matches names made of 36 hex-or-hyphen characters, an underscore, 64 lowercase hex digits
     * and .jpg.
     */
    private val remoteCoverCacheFileName = Regex(
        "^[0-9a-fA-F-]{36}_[0-9a-f]{64}\\.jpg$",
    )

    /** 迁移：将误入书库的 RemoteCoverCache 记录移除 */
    private fun purgeSpuriousRecord(record: ComicItemRecord): Boolean {
        val path = record.filePath
        val fileName = File(path).name
        // A record counts as spurious if its path starts with RemoteCoverCache/ or its file name
        // fits the pattern.
        val isSpurious = path.startsWith("RemoteCoverCache/") ||
            remoteCoverCacheFileName.matches(fileName)
        if (!isSpurious) return false
        val file = File(documents(), path)
        if (file.exists()) file.delete()
        ComicCoverManager.deleteCover(record.itemId, record.coverPath)
        // True tells reloadLibrary to drop the record; its file and cover are already gone.
        return true
    }

    /**
     * Every record filePath is relative to this directory, e.g. Library/x.cbz.
     */
    private fun documents(): File = app.filesDir

    private fun appSupport(): File {
        val supportDir = File(app.applicationInfo.dataDir, "files/support")
        supportDir.mkdirs()
        return supportDir
    }

    private fun indexFile(): File {
        // The index sits outside filesDir, in app_support under the data directory, created on
        // each call if needed.
        val dir = File(app.applicationInfo.dataDir, "app_support")
        dir.mkdirs()
        return File(dir, INDEX_FILE)
    }

    private fun libraryDir(): File = File(documents(), LIBRARY_FOLDER).apply {
        if (!exists()) mkdirs()
    }

    private fun ensureLibrary(): File = libraryDir()

    @Synchronized
    private fun loadRecords(): MutableList<ComicItemRecord> {
        val f = indexFile()
        // No index file means an empty library.
        if (!f.exists()) return mutableListOf()
        val type = object : TypeToken<List<ComicItemRecord>>() {}.type
        // Gson returns null for empty text, which becomes an empty list; malformed JSON throws
        // JsonSyntaxException. Each call builds new record objects, so editing them has no effect
        // until saved.
        return gson.fromJson<List<ComicItemRecord>>(f.readText(), type)?.toMutableList()
            ?: mutableListOf()
    }

    @Synchronized
    private fun saveRecords(records: List<ComicItemRecord>) {
        // Overwrites the whole index with the given list.
        indexFile().writeText(gson.toJson(records))
    }

    private fun applyRecords(records: List<ComicItemRecord>) {
        // Keeps comics and the file in step. Every caller shown is @Synchronized, so both updates
        // happen under the object lock.
        comics = records.map { ComicItemModel(it) }.toMutableList()
        saveRecords(records)
    }

    private fun incomingDir(): File {
        val dir = File(documents(), INCOMING_FOLDER)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun prepareExistingMd5(records: MutableList<ComicItemRecord>): MutableSet<String> {
        val md5s = mutableSetOf<String>()
        for (i in records.indices) {
            // A stored hash is reused without reading the file.
            val existing = records[i].fileMd5?.takeIf { it.isNotEmpty() }
            if (existing != null) {
                md5s.add(existing)
                continue
            }
            val file = File(documents(), records[i].filePath)
            // Guide records and records with missing files get no hash.
            if (isBuiltinGuidePath(records[i].filePath) || !file.exists()) continue
            val md5 = ApiCrypto.streamFileMd5(file) ?: continue
            // The computed hash is written back into the caller's list, so the caller's next save
            // persists it and later imports skip the hashing.
            records[i] = records[i].copy(fileMd5 = md5)
            md5s.add(md5)
        }
        return md5s
    }

    private fun importOne(
        source: File,
        records: MutableList<ComicItemRecord>,
        importedPaths: MutableSet<String>,
        existingMd5: MutableSet<String>,
        move: Boolean,
        relative: String? = null,
        preferredFileName: String? = null,
    ): ComicImportResult? {
        val originalName = preferredFileName?.trim()?.takeIf { it.isNotEmpty() } ?: source.name
        // Either name may make the file eligible, e.g. a preferred name without an extension still
        // passes when the source is x.cbz.
        if (!ComicFileSupport.isSupported(originalName) && !ComicFileSupport.isSupported(source.name)) {
            return null
        }

        // A file that cannot be hashed is not imported.
        val md5 = ApiCrypto.streamFileMd5(source) ?: return null
        if (existingMd5.contains(md5)) {
            // canonicalPath can throw IOException, so each comparison defaults to false.
            val isLibraryFile = records.any { record ->
                runCatching {
                    File(documents(), record.filePath).canonicalPath == source.canonicalPath
                }.getOrDefault(false)
            }
            if (!isLibraryFile) {
                // The duplicate source is deleted even when move is false, unless it is the very
                // file an existing record points to.
                source.delete()
            }
            // No record is added; an empty itemId and isDuplicate mark the result.
            return ComicImportResult(
                itemId = "",
                comicName = originalName,
                isDuplicate = true,
            )
        }

        val dest: File
        val relativePath: String
        // The destination is the source itself when relative is given or the source already sits
        // in Library; otherwise it is a free name under Library.
        if (relative != null) {
            dest = source
            relativePath = relative
        } else if (source.parentFile?.canonicalPath == libraryDir().canonicalPath) {
            dest = source
            relativePath = "$LIBRARY_FOLDER/${source.name}"
        } else {
            dest = uniqueFile(libraryDir(), originalName)
            relativePath = "$LIBRARY_FOLDER/${dest.name}"
        }
        // Paths are compared lowercased, so Library/A.cbz blocks library/a.cbz.
        if (relativePath.lowercase() in importedPaths) return null

        try {
            // A move copies, then deletes the source. Without move, the file is copied only if the
            // destination is absent, so in-place imports do no I/O.
            if (move && source.absolutePath != dest.absolutePath) {
                source.copyTo(dest, overwrite = true)
                source.delete()
            } else if (!dest.exists()) {
                source.copyTo(dest, overwrite = true)
            }
        } catch (_: Exception) {
            return null
        }

        val itemId = UUID.randomUUID().toString()
        val relName = preferredFileName?.trim()?.takeIf { it.isNotEmpty() } ?: dest.name
        // Only the last extension is stripped: a.b.cbz becomes a.b. A name such as .cbz would
        // strip to empty and keeps the full name instead.
        val comicTitle = relName.substringBeforeLast('.').ifEmpty { relName }
        val record = ComicItemRecord(
            itemId = itemId,
            title = comicTitle,
            filePath = relativePath,
            coverColorHex = "#FFFFFF",
            createTime = System.currentTimeMillis() / 1000.0,
            readStatus = ComicReadStatus.UNREAD.value,
            fileMd5 = md5,
        )
        // The cover is generated before the record is added, so repair can find it.
        ComicCoverManager.generateCover(dest, record.itemId)
        records.add(record)
        importedPaths.add(relativePath.lowercase())
        existingMd5.add(md5)
        // Reports the final Library name, which may carry a numeric suffix from uniqueFile.
        return ComicImportResult(itemId = itemId, comicName = dest.name)
    }

    private fun uniqueFile(dir: File, rawName: String): File {
        // Only the last path segment is kept, so ../x.cbz becomes x.cbz.
        val name = File(rawName).name
        val dest = File(dir, name)
        // . and .. are never returned as-is; they go through the numbering loop.
        if (name != "." && name != ".." && !dest.exists()) return dest

        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var counter = 1
        while (true) {
            // a.cbz becomes a (1).cbz, then a (2).cbz, and so on; a name without an extension
            // becomes a (1).
            val candidate = if (ext.isEmpty()) "$base ($counter)" else "$base ($counter).$ext"
            val next = File(dir, candidate)
            if (!next.exists()) return next
            counter++
        }
    }

    private fun repair(record: ComicItemRecord): ComicItemRecord {
        val coverFile = ComicCoverManager.coverFile(record.itemId)
        // When a cover file exists, the stored path becomes Covers/<name>; otherwise the stored
        // path is kept.
        val coverRel = if (coverFile.exists()) "Covers/${coverFile.name}" else record.coverPath
        return record.copy(coverPath = coverRel)
    }

    /** 初始化时补生成缺失封面 + 修复「未开始但进度显示 0%」的无效数据 */
    private fun repairMissingCover(record: ComicItemRecord): ComicItemRecord {
        var repaired = record
        // An UNREAD record showing 0% progress has its progress cleared.
        if (repaired.readStatus == ComicReadStatus.UNREAD.value &&
            repaired.progress == "0%"
        ) {
            repaired = repaired.copy(progress = null)
        }
        val file = File(documents(), record.filePath)
        // A cover is generated only when the book file exists and no cover file does.
        if (!file.exists() || ComicCoverManager.coverFile(repaired.itemId).exists()) {
            return repair(repaired)
        }
        ComicCoverManager.generateCover(file, repaired.itemId)
        return repair(repaired)
    }

}
