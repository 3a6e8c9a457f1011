/*
 * Lets the user walk a remote source's folders and save the folder being viewed as that source's
 * shelf path. The record comes from a pending record carried by the intent, or from the stored
 * source named by the sourceId extra. For SMB with share names supplied, the user must pick a
 * share before any folder is listed. Each folder change pushes the previous path and list URL onto
 * pathStack, and back navigation pops it, then returns to the share list, and only then leaves.
 * Listings load in coroutines tagged with loadGeneration, so only the newest result reaches the
 * screen.
 */
package com.vellaren.client.ui.remote

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vellaren.client.R
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.AliyunDriveClient
import com.vellaren.client.tool.BaiduDriveClient
import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.OPDSClient
import com.vellaren.client.tool.RemoteShelfClient
import com.vellaren.client.tool.SMBClient
import com.vellaren.client.tool.WebDAVClient
import com.vellaren.client.tool.WebDAVEntry
import com.vellaren.client.ui.base.BaseActivity
import com.vellaren.client.ui.library.LocalLibraryActivity

import java.net.URL

import kotlinx.coroutines.launch

/** 第二步：浏览远程目录并选择书架路径 */
class RemoteBrowseActivity : BaseActivity() {

    /**
     * Every source type except SMB needs a list URL to load anything. In share-pick mode nothing
     * is loaded here, because the share names already form the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A pending record wins over sourceId. It marks the record as not yet stored, so
        // selectPath adds it instead of updating it.
        val fromIntent = PendingRemoteSource.parse(intent)
        if (fromIntent != null) {
            record = fromIntent
            pendingRecord = true
        } else {
            // The activity closes at once if there is no sourceId or no stored source with that
            // id, because every later step needs record.
            val sourceId = intent.getStringExtra("sourceId") ?: run {
                finish()
                return
            }
            record = RemoteSourceManager.source(sourceId) ?: run {
                finish()
                return
            }
        }
        title = record.name
        setContentView(R.layout.activity_remote_browse)
        setupStepHeader()
        setupBackHandler()

        findViewById<TextView>(R.id.btnSelectPath).setOnClickListener { selectPath() }

        // The share list is shown only for SMB sources. For other types, this extra is still kept
        // in shareNames but the share list never appears.
        shareNames = intent.getStringArrayExtra(EXTRA_SHARE_NAMES)
        if (shareNames != null && record.sourceType == RemoteSourceType.SMB) {
            enterSharePickMode()
            return
        }
        listURL = RemoteShelfClient.listURL(record, currentPath)
        loadList()
    }

    /**
     * Back steps up one folder at a time. Once popBrowseBack has nothing left to undo, the
     * callback disables itself and re-dispatches, so the default back action runs instead of this
     * callback again.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (popBrowseBack()) return
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            },
        )
    }

    /**
     * Each share name is wrapped as a directory entry, using the name for all three name/href
     * fields. This lets the shared adapter and RowHolder list shares like folders. The select
     * button is hidden because a share root cannot be saved from this mode.
     */
    private fun enterSharePickMode() {
        sharePickMode = true
        findViewById<TextView>(R.id.btnSelectPath).visibility = android.view.View.GONE
        findViewById<TextView>(R.id.pathLabel).text = getString(R.string.remote_smb_pick_share)
        entries = shareNames?.map { WebDAVEntry(it, it, it, isDirectory = true) } ?: emptyList()
        bindList()
    }

    /**
     * Dims step one and bolds step two of the step header to mark the second step as current.
     */
    private fun setupStepHeader() {
        findViewById<TextView>(R.id.step1Text).apply {
            setTypeface(typeface, Typeface.NORMAL)
            setTextColor(ColorDefine.hex("#BBBBBB"))
        }
        findViewById<TextView>(R.id.step2Text).apply {
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ColorDefine.hex("#333333"))
        }
    }

    /**
     * The toolbar Up button follows the same undo order as back, but when nothing is left it
     * finishes directly.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (popBrowseBack()) return true
        finish()
        return true
    }

    /**
     * Returns true when it consumed the back action. Undo order is: the previous folder on the
     * stack, then the share list (only if a share was already picked), and otherwise nothing. In
     * share-pick mode with an empty stack it returns false, so the activity closes.
     */
    private fun popBrowseBack(): Boolean {
        if (pathStack.isNotEmpty()) {
            val (prevPath, prevUrl) = pathStack.removeAt(pathStack.lastIndex)
            currentPath = prevPath
            listURL = prevUrl
            loadList()
            return true
        }
        if (!sharePickMode && shareNames != null) {
            // Clearing share returns the record to its state before a share was chosen. pickShare
            // then tests a fresh choice.
            record = record.copy(share = null)
            currentPath = "/"
            listURL = null
            pathStack.clear()
            // Drops a listing still loading for the share, so it cannot replace the share list.
            loadGeneration++
            enterSharePickMode()
            return true
        }
        return false
    }

    private lateinit var record: RemoteSourceRecord
    private var currentPath: String = "/"
    /**
     * Holds the URL the current listing came from. For non-SMB types, loading and opening
     * subfolders depend on it, and selectPath prefers it when deriving the saved path.
     */
    private var listURL: URL? = null
    /**
     * Each entry is the path and list URL to restore on back. The pair is pushed before moving
     * into a folder.
     */
    private val pathStack = mutableListOf<Pair<String, URL?>>()
    private var entries: List<WebDAVEntry> = emptyList()
    private var pendingRecord: Boolean = false
    private var sharePickMode: Boolean = false
    private var shareNames: Array<String>? = null
    /**
     * Bumped by every load and by the return to the share list. A coroutine whose captured value
     * no longer matches drops its result.
     */
    private var loadGeneration: Int = 0

    private fun updatePathLabel() {
        val label = findViewById<TextView>(R.id.pathLabel)
        if (record.sourceType == RemoteSourceType.OPDS) {
            val key = currentPath.trim()
            label.text = when {
                key.isEmpty() || key == "/" -> "/"
                key.lowercase().startsWith("http") -> runCatching { java.net.URL(key).path }.getOrElse { key }
                else -> key
            }
            return
        }
        val normalized = WebDAVClient.normalizePath(currentPath)
        label.text = if (normalized == "/") "/" else normalized
    }

    /**
     * SMB lists by path alone. The other types list from listURL, and when it is null the load
     * ends silently with no toast.
     */
    private fun loadList() {
        updatePathLabel()
        val generation = ++loadGeneration
        lifecycleScope.launch {
            val result =
                when (record.sourceType) {
                    RemoteSourceType.SMB ->
                        SMBClient(record).list(currentPath)
                    else -> {
                        val url = listURL ?: return@launch
                        RemoteShelfClient.listAt(record, url, currentPath)
                    }
                }
            // By now the user may have opened another folder or gone back, so a stale result is
            // discarded before it can overwrite entries.
            if (generation != loadGeneration) return@launch
            result.onSuccess {
                if (generation != loadGeneration) return@onSuccess
                entries = filterEntries(it)
                bindList()
            }
            result.onFailure {
                if (generation != loadGeneration) return@onFailure
                // Each client turns its error into a message. When that yields null, the generic
                // invalid-URL text is shown.
                val hint =
                    when (record.sourceType) {
                        RemoteSourceType.SMB -> SMBClient.userMessage(it, false, record)
                        RemoteSourceType.ALIYUN -> AliyunDriveClient.userMessage(it)
                        RemoteSourceType.BAIDU -> BaiduDriveClient.userMessage(it, false)
                        else -> it.message
                    }
                Toast.makeText(
                    this@RemoteBrowseActivity,
                    hint ?: getString(R.string.remote_invalid_url),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Besides dot entries, a directory named like the current folder is hidden when not at the
     * root. For example, while at /books, a directory entry named books is removed.
     */
    private fun filterEntries(list: List<WebDAVEntry>): List<WebDAVEntry> {
        if (record.sourceType == RemoteSourceType.OPDS) {
            return list.filter { it.name != "." && it.name != ".." }
        }
        val currentFolderName =
            WebDAVClient
                .normalizePath(currentPath)
                .let { normalized ->
                    if (normalized == "/") null else normalized.substringAfterLast('/')
                }
        return list.filter { entry ->
            if (entry.name == "." || entry.name == "..") return@filter false
            if (
                currentFolderName != null &&
                entry.name == currentFolderName &&
                entry.isDirectory
            ) {
                return@filter false
            }
            true
        }
    }

    /**
     * A new adapter is attached on each call, and it reads the entries field at bind time, so
     * callers assign entries first.
     */
    private fun bindList() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@RemoteBrowseActivity)
            adapter = object : RecyclerView.Adapter<RowHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
                    RowHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_remote_browse_row, parent, false),
                    )

                override fun getItemCount(): Int = entries.size

                override fun onBindViewHolder(holder: RowHolder, position: Int) {
                    val entry = entries[position]
                    // Both handlers run on every tap, but their sharePickMode guards are opposite,
                    // so exactly one of them acts.
                    holder.bind(entry, sharePickMode) { selected ->
                        openFolder(selected)
                        pickShare(selected)
                    }
                }
            }
        }
    }

    /**
     * The chosen share is only committed after a connection test succeeds. Until then, record
     * keeps no share and the share list stays on screen.
     */
    private fun pickShare(entry: WebDAVEntry) {
        if (!sharePickMode) return
        val updated = record.copy(share = entry.name)
        lifecycleScope.launch {
            // No generation check applies here, so a late success still switches to browsing the
            // share root.
            RemoteShelfClient.testConnection(updated)
                .onSuccess {
                    record = updated
                    sharePickMode = false
                    findViewById<TextView>(R.id.btnSelectPath).visibility = android.view.View.VISIBLE
                    currentPath = "/"
                    pathStack.clear()
                    listURL = RemoteShelfClient.listURL(record, "/")
                    loadList()
                }
                .onFailure {
                    Toast.makeText(
                        this@RemoteBrowseActivity,
                        SMBClient.userMessage(it, false, updated),
                        Toast.LENGTH_LONG,
                    ).show()
                }
        }
    }

    /**
     * For SMB, the next path comes from the entry href relative to the mount, or from joining the
     * name, and the list URL is rebuilt from that path. Other types derive the child URL from the
     * raw href and the current list URL.
     */
    private fun openFolder(entry: WebDAVEntry) {
        if (!entry.isDirectory || sharePickMode) return
        if (record.sourceType == RemoteSourceType.SMB) {
            pathStack.add(currentPath to listURL)
            val mount = RemoteShelfClient.effectiveMountPath(record)
            val nextPath = RemoteShelfClient.pathFromHref(entry.href, mount, record) ?: joinPath(entry.name)
            currentPath = nextPath
            listURL = RemoteShelfClient.listURL(record, currentPath)
            loadList()
            return
        }
        val currentListUrl = listURL ?: return
        val nextListUrl = RemoteShelfClient.childListURL(record, currentListUrl, entry.rawHref, currentPath)
        // The stack is only pushed after the child URL is valid, so a failed open leaves back
        // navigation unchanged.
        if (nextListUrl == null) {
            Toast.makeText(this, R.string.remote_invalid_url, Toast.LENGTH_SHORT).show()
            return
        }
        pathStack.add(currentPath to listURL)
        listURL = nextListUrl
        val mount = RemoteShelfClient.effectiveMountPath(record)
        currentPath = RemoteShelfClient.pathFromHref(entry.href, mount, record) ?: joinPath(entry.name)
        loadList()
    }

    /**
     * For example, at / the name a gives /a, and at /books the name x gives /books/x, both
     * normalized by WebDAVClient.
     */
    private fun joinPath(name: String): String {
        val current = WebDAVClient.normalizePath(currentPath)
        return if (current == "/") WebDAVClient.normalizePath("/$name")
        else WebDAVClient.normalizePath("$current/$name")
    }

    /**
     * Builds the final record for the source type, stores it, and hands the source id and list URL
     * to the library screen. Types not handled here return without saving anything.
     */
    private fun selectPath() {
        val updated: RemoteSourceRecord =
            when (record.sourceType) {
                RemoteSourceType.WEBDAV -> {
                    // The path derived from the list URL is used when available. Otherwise the
                    // current path is resolved against the mount path.
                    val finalPath =
                        listURL?.let { WebDAVClient.shelfPathFromListURL(it, record) }
                            ?: WebDAVClient.resolvePath(
                                WebDAVClient.effectiveMountPath(record),
                                WebDAVClient.normalizePath(currentPath),
                            )
                    WebDAVClient.finalizeShelfRecord(record, finalPath)
                }
                RemoteSourceType.OPDS -> {
                    // OPDS records are finalized from the feed URL itself, so without one nothing
                    // is saved.
                    val url = listURL ?: return
                    OPDSClient.finalizeShelfRecord(record, url)
                }
                RemoteSourceType.SMB -> {
                    val finalPath =
                        listURL?.let { url ->
                            SMBClient.shelfPathFromListURL(url)
                        }
                            ?: WebDAVClient.resolvePath(
                                SMBClient.effectiveMountPath(record),
                                WebDAVClient.normalizePath(currentPath),
                            )
                    record.copy(path = finalPath)
                }
                RemoteSourceType.ALIYUN -> {
                    val finalPath =
                        listURL?.let { AliyunDriveClient.shelfPathFromListURL(it) }
                            ?: AliyunDriveClient.effectiveMountPath(record)
                    AliyunDriveClient.finalizeShelfRecord(record, finalPath)
                }
                RemoteSourceType.BAIDU -> {
                    val finalPath =
                        listURL?.let { BaiduDriveClient.shelfPathFromListURL(it) }
                            ?: BaiduDriveClient.effectiveMountPath(record)
                    BaiduDriveClient.finalizeShelfRecord(record, finalPath)
                }
                else -> return
            }
        // A record not found by its id is added even if it did not come as pending, so the save
        // never updates a missing entry.
        if (pendingRecord || RemoteSourceManager.source(updated.sourceId) == null) {
            RemoteSourceManager.add(updated)
        } else {
            RemoteSourceManager.update(updated)
        }
        Toast.makeText(this, R.string.remote_path_saved, Toast.LENGTH_SHORT).show()
        // SMB returns the root list URL of the saved record. Every other type returns the list URL
        // being viewed.
        val returnListUrl =
            if (updated.sourceType == RemoteSourceType.SMB) {
                RemoteShelfClient.listURL(updated, "/")
            } else {
                listURL
            }
        // With CLEAR_TOP and SINGLE_TOP, an existing library instance in the task is reused and
        // the activities above it are cleared, instead of a new one being stacked on top.
        startActivity(
            Intent(this, LocalLibraryActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(LocalLibraryActivity.EXTRA_SELECT_REMOTE_SOURCE, updated.sourceId)
                .apply {
                    returnListUrl?.let { putExtra(LocalLibraryActivity.EXTRA_SELECT_REMOTE_LIST_URL, it.toString()) }
                },
        )
        finish()
    }

    /**
     * File rows get a different icon and ignore taps. Only directories forward the click.
     */
    private class RowHolder(v: android.view.View) : RecyclerView.ViewHolder(v) {
        fun bind(entry: WebDAVEntry, sharePickMode: Boolean, onClick: (WebDAVEntry) -> Unit) {
            itemView.findViewById<TextView>(R.id.title).text = entry.name
            itemView.findViewById<ImageView>(R.id.icon).setImageResource(
                if (entry.isDirectory) R.drawable.net_folder else R.drawable.home_local,
            )
            itemView.setOnClickListener {
                if (entry.isDirectory) onClick(entry)
            }
        }
    }

    companion object {
        const val EXTRA_PENDING_RECORD = "pendingRecord"
        /**
         * onCreate reads this key as an array of SMB share names for the share-pick list.
         */
        const val EXTRA_SHARE_NAMES = "shareNames"
    }
}
