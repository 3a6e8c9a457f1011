/*
 * Shows the comic library as a grid or a list, switches between the local shelves (disk,
 * bookmarks, favorites, recent) and hands remote shelves to RemoteShelfController, which it drives
 * through lambdas over its own state. Local rows come from the managers into allDataList in
 * loadLibraryData; reloadLibraryList then filters and sorts them into dataList, which is submitted
 * to both adapters so either view can be shown without reloading. Selection mode, the sort, filter
 * and import popovers and the download progress dialog all read dataList and selectedIds, and most
 * actions end by leaving selection mode and reloading. Broadcast receivers live from onResume to
 * onPause, so outside updates refresh the screen only while it is in the foreground. Most helpers
 * branch on remoteShelf.isActive(), so remoteShelf has to exist before they run; the grid column
 * count is the one path that checks for this.
 */
package com.vellaren.client.ui.library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.databinding.ActivityLocalLibraryBinding
import com.vellaren.client.manager.ComicBookmarkManager
import com.vellaren.client.manager.ComicLibraryManager
import com.vellaren.client.manager.ComicsUploadGate
import com.vellaren.client.manager.RemoteCoverFetcher
import com.vellaren.client.manager.RemoteDownloadManager
import com.vellaren.client.manager.RemoteSourceManager
import com.vellaren.client.manager.ShareImportManager
import com.vellaren.client.model.ComicFilterType
import com.vellaren.client.model.ComicItemModel
import com.vellaren.client.model.ComicReadStatus
import com.vellaren.client.model.ComicSortType
import com.vellaren.client.model.LocalShelfMode
import com.vellaren.client.tool.AppBootstrap
import com.vellaren.client.tool.AppDialog
import com.vellaren.client.tool.AppVersionChecker
import com.vellaren.client.tool.ArchivePathUtils
import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.GlobalSetting
import com.vellaren.client.tool.OrientationManager
import com.vellaren.client.tool.PrivacyConsentManager
import com.vellaren.client.tool.RemoteDownloadStatus
import com.vellaren.client.tool.RemoteDownloadTaskStore
import com.vellaren.client.tool.RemoteSizeFormat
import com.vellaren.client.tool.UiUtil
import com.vellaren.client.tool.setTextSizeW
import com.vellaren.client.ui.imports.ShareImportGuideActivity
import com.vellaren.client.ui.imports.WiFiImportActivity
import com.vellaren.client.ui.reader.ComicReaderActivity
import com.vellaren.client.ui.settings.SettingsActivity
import java.io.File
import java.net.URL

class LocalLibraryActivity : AppCompatActivity() {

    /**
     * NONE means no sort or filter popover is open; the import popover is tracked on its own by
     * isImportPopoverVisible, so both kinds can be closed independently.
     */
    private enum class PopoverType { NONE, SORT, FILTER }

    private lateinit var binding: ActivityLocalLibraryBinding
    /**
     * Created in onCreate after the grid layout manager is set up, so code that can run before
     * that point must check isInitialized first.
     */
    private lateinit var remoteShelf: RemoteShelfController
    /**
     * Grid adapter; listAdapter below gets the same rows, so switching between grid and list only
     * changes which RecyclerView is visible.
     */
    private lateinit var adapter: ComicLibraryAdapter
    private lateinit var listAdapter: ComicLibraryAdapter
    /**
     * Kept so setupGridLayoutManager and relayoutGrid can reuse one manager and only change its
     * spanCount, instead of creating a new one each time the remote controller asks for a grid.
     */
    private var gridLayoutManager: GridLayoutManager? = null

    /**
     * Unfiltered rows of the current local shelf; used to prune selection and to tell an empty
     * shelf apart from one the filter has emptied.
     */
    private var allDataList: List<ComicItemModel> = emptyList()
    /**
     * Rows actually shown; long-press positions and select-all index into this list.
     */
    private var dataList: List<ComicItemModel> = emptyList()

    private var isImportPopoverVisible = false
    private var isGridLayout = true
    /**
     * Last grid/list choice not yet applied; several taps before the posted runnable runs collapse
     * into one switch to the last choice.
     */
    private var pendingGridMode: Boolean? = null
    /**
     * True while a runnable that applies pendingGridMode is queued, so at most one is queued at a
     * time.
     */
    private var gridModeApplyPosted = false
    private var sortType = ComicSortType.CREATE_TIME
    private var filterType = ComicFilterType.ALL
    private var activePopover = PopoverType.NONE

    private var isSelectionMode = false
    /**
     * Holds itemIds of selected rows, which can include download rows; selectedComicIds strips
     * those for comic-only actions.
     */
    private var selectedIds: MutableSet<String> = mutableSetOf()
    private var localShelfMode = LocalShelfMode.DISK
    /**
     * Set just before the cover picker is launched and read once in its result callback.
     */
    private var coverPickItemId: String? = null
    private var downloadProgressDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Task shown first in the download dialog; cleared when the dialog is dismissed.
     */
    private var downloadDialogFocusTaskId: String? = null

    /**
     * Reloads the local shelf on library changes; ignored while a remote shelf is shown so it does
     * not overwrite the remote view.
     */
    private val libraryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!remoteShelf.isActive()) loadLibraryData()
        }
    }

    private val remoteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            remoteShelf.onRemoteSourcesChanged()
        }
    }

    /**
     * The action is checked again, and both extras must be present, before the remote shelf is
     * told which cover is now cached.
     */
    private val coverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != RemoteCoverFetcher.REMOTE_COVER_CACHE) return
            val sourceId = intent.getStringExtra(RemoteCoverFetcher.EXTRA_SOURCE_ID) ?: return
            val remotePath = intent.getStringExtra(RemoteCoverFetcher.EXTRA_REMOTE_PATH) ?: return
            remoteShelf.onCoverCached(sourceId, remotePath)
        }
    }

    /**
     * Keeps an open download dialog current and, on the disk shelf only, patches download rows in
     * place rather than reloading the whole shelf.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            downloadProgressDialog?.takeIf { it.isShowing }?.let { refreshDownloadProgressDialog() }
            if (!remoteShelf.isActive() && localShelfMode == LocalShelfMode.DISK) {
                refreshLocalDownloadProgress()
            }
        }
    }

    /**
     * Bookmark changes matter only while the bookmarks shelf is shown.
     */
    private val bookmarkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!remoteShelf.isActive() && localShelfMode == LocalShelfMode.BOOKMARKS) {
                loadLibraryData()
            }
        }
    }

    /**
     * Result of the document picker: a multiple pick arrives in clipData, a single pick in data.
     * The clipData branch returns Unit, which is not null, so the elvis part runs only when
     * clipData is absent.
     */
    private val pickFiles = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != android.app.Activity.RESULT_OK) return@registerForActivityResult
        val uris = mutableListOf<Uri>()
        result.data?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                uris.add(clip.getItemAt(i).uri)
            }
        } ?: result.data?.data?.let { uris.add(it) }
        importUris(uris)
    }

    /**
     * Result of the image picker for a custom cover; the target comic comes from coverPickItemId,
     * not from the result.
     */
    private val pickCover = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        val itemId = coverPickItemId
        // Cleared before any early return, so a cancelled or failed pick leaves no stale target
        // for the next one.
        coverPickItemId = null
        if (uri == null || itemId == null) return@registerForActivityResult
        // A decode error and an unreadable stream both end up as null and give the same failure
        // toast.
        val bitmap = try {
            contentResolver.openInputStream(uri)?.use { input ->
                android.graphics.BitmapFactory.decodeStream(input)
            }
        } catch (_: Exception) {
            null
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.cover_pick_failed, Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        ComicLibraryManager.setCustomCover(itemId, bitmap)
        // Frees the decoded bitmap once setCustomCover has returned.
        if (bitmap.isRecycled.not()) bitmap.recycle()
        // Leaving selection and reloading makes the shelf redraw with the new cover.
        exitSelectionMode()
        loadLibraryData()
    }

    /**
     * Builds both views and the remote controller, picks the starting shelf, loads data, handles
     * any launch intent, and only then starts online services behind privacy consent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationManager.applyFor(this)
        binding = ActivityLocalLibraryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Selection state is passed as lambdas, so each bind reads the current isSelectionMode and
        // selectedIds instead of a copy taken here.
        adapter = ComicLibraryAdapter(
            gridMode = true,
            isSelection = { isSelectionMode },
            selectedIds = { selectedIds },
            onClick = { onItemClick(it) },
        )
        listAdapter = ComicLibraryAdapter(
            gridMode = false,
            isSelection = { isSelectionMode },
            selectedIds = { selectedIds },
            onClick = { onItemClick(it) },
        )
        // Runs before remoteShelf exists; gridColumnCount falls back to dataList.size in that
        // case.
        setupGridLayoutManager()
        // The list view also uses a GridLayoutManager, with one column, so applyGridModeNow can
        // read and restore the scroll position through the same type for both views.
        binding.recyclerViewList.layoutManager = GridLayoutManager(this, 1)
        binding.recyclerView.adapter = adapter
        binding.recyclerViewList.adapter = listAdapter
        // With no item animator, resubmitted lists and notifyDataSetChanged calls redraw without
        // change animations.
        binding.recyclerView.setItemAnimator(null)
        binding.recyclerViewList.setItemAnimator(null)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerViewList.setHasFixedSize(true)
        val gridSpacingPx = resources.getDimensionPixelSize(R.dimen.library_grid_spacing)
        val listSpacingPx = resources.getDimensionPixelSize(R.dimen.library_list_spacing)
        binding.recyclerView.addItemDecoration(GridSpacingDecoration(gridSpacingPx))
        binding.recyclerViewList.addItemDecoration(ListSpacingDecoration(listSpacingPx))
        // On tablets the column count depends on the real recycler width, so the grid is relaid
        // once the first layout gives a positive width, and the listener then removes itself.
        binding.recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (binding.recyclerView.width <= 0) return
                    binding.recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    relayoutGrid()
                }
            },
        )
        // Every lambda reads or changes this activity's state at call time, so the controller
        // always sees the current sort, filter and shelf mode.
        remoteShelf = RemoteShelfController(
            activity = this,
            binding = binding,
            sortType = { sortType },
            filterType = { filterType },
            setupGridLayoutManager = { setupGridLayoutManager() },
            setGridVisible = { visible -> applyShelfListVisibility(visible) },
            localShelfModeProvider = { localShelfMode },
            onLocalShelfModeSelected = { mode -> switchLocalShelf(mode) },
            showLocalRecycler = {
                binding.recyclerView.adapter = adapter
                binding.recyclerViewList.adapter = listAdapter
                clearLocalDisplay()
            },
            clearLocalDisplay = { clearLocalDisplay() },
            loadLocalLibrary = {
                loadLibraryData()
                updateLocalToolbar()
            },
            updateLocalToolbar = { updateLocalToolbar() },
            hideAllPopovers = { hideAllPopovers() },
            exitSelectionMode = { if (isSelectionMode) exitSelectionMode() },
            onRemoteImportFinished = { imported, failed, cancelled, alreadyCount ->
                if (imported > 0) {
                    // The side menu is rebuilt only when something was imported, since only then
                    // can the local shelves have changed.
                    remoteShelf.rebuildSideMenu()
                    loadLibraryData()
                }
                val message = when {
                    cancelled && imported > 0 -> getString(R.string.remote_import_cancelled, imported)
                    cancelled -> null
                    imported > 0 && failed == 0 -> getString(R.string.remote_import_done, imported)
                    imported > 0 -> getString(R.string.remote_import_partial_fail, imported, failed)
                    alreadyCount > 0 && failed == 0 -> getString(R.string.file_already_downloaded)
                    else -> getString(R.string.remote_import_all_fail)
                }
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            },
        )
        // Opens on the recent shelf when anything was read before; set ahead of
        // remoteShelf.setup() and the first loadLibraryData so both already see RECENT.
        if (ComicLibraryManager.recentReadComics().isNotEmpty()) {
            localShelfMode = LocalShelfMode.RECENT
        }
        remoteShelf.setup()
        setupImportPopover()
        bindActions()
        // Back first leaves selection mode, then lets the remote shelf take it; otherwise the
        // callback is switched off for one dispatch so the default back action runs instead of
        // calling this callback again, then switched on again.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isSelectionMode) {
                        exitSelectionMode()
                        return
                    }
                    if (remoteShelf.onBackPressed()) return
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )

        // Runs before the first loadLibraryData, so the disk shelf is built after downloads are
        // restored.
        RemoteDownloadManager.restoreOnLaunch()
        loadLibraryData()
        updateLocalToolbar()
        // Launch intents are handled after the first load, so anything they change lands on a
        // shelf that is already set up.
        handleShareIntent(intent)
        handleSelectRemoteIntent(intent)
        handleAccountDeletedIntent(intent)

        // 用户同意隐私政策后再启动联网服务
        PrivacyConsentManager.ensureConsented(this) {
            startOnlineServices()
        }
    }

    /**
     * setIntent makes getIntent return the newest intent, which handleShareIntent may replace
     * afterwards.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShareIntent(intent)
        handleSelectRemoteIntent(intent)
        handleAccountDeletedIntent(intent)
    }

    /**
     * The flag is removed from the intent, so handling the same Intent object again does nothing.
     */
    private fun handleAccountDeletedIntent(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_ACCOUNT_DELETED, false)) return
        intent.removeExtra(EXTRA_ACCOUNT_DELETED)
        remoteShelf.rebuildSideMenu()
        loadLibraryData()
        updateLocalToolbar()
        Toast.makeText(this, R.string.account_delete_done, Toast.LENGTH_LONG).show()
        // 账号注销后刷新侧边栏与书架，并重新请求登录
        AppVersionChecker.requestLogin(this)
    }

    /** 用户同意隐私政策后，再启动依赖网络的模块 */
    private fun startOnlineServices() {
        AppBootstrap.startAfterConsent(this)
        // 延迟 1 秒执行启动检查
        binding.root.postDelayed({ AppBootstrap.checkOnLaunch(this) }, 1000)
    }

    /**
     * Opens a remote shelf named by the intent. Both extras are removed before use; a list URL
     * that does not parse becomes null, and an unknown source id stops here.
     */
    private fun handleSelectRemoteIntent(intent: Intent) {
        val sourceId = intent.getStringExtra(EXTRA_SELECT_REMOTE_SOURCE) ?: return
        intent.removeExtra(EXTRA_SELECT_REMOTE_SOURCE)
        val listUrlString = intent.getStringExtra(EXTRA_SELECT_REMOTE_LIST_URL)
        if (listUrlString != null) intent.removeExtra(EXTRA_SELECT_REMOTE_LIST_URL)
        val listUrl = listUrlString?.let { runCatching { URL(it) }.getOrNull() }
        if (RemoteSourceManager.source(sourceId) == null) return
        remoteShelf.selectRemote(sourceId, pushRecent = false, listURL = listUrl)
    }

    /**
     * Receivers are registered as not exported, so only broadcasts from inside the app reach them.
     * The shelf is refreshed here because updates sent while paused were not received.
     */
    override fun onResume() {
        super.onResume()
        ContextCompat.registerReceiver(this, libraryReceiver, IntentFilter(ComicLibraryManager.LIBRARY_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, remoteReceiver, IntentFilter(RemoteSourceManager.REMOTE_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, coverReceiver, IntentFilter(RemoteCoverFetcher.REMOTE_COVER_CACHE), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, downloadReceiver, IntentFilter(RemoteDownloadManager.DOWNLOAD_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, bookmarkReceiver, IntentFilter(ComicBookmarkManager.BOOKMARK_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        if (remoteShelf.isActive()) remoteShelf.onRefresh()
        else loadLibraryData()
        remoteShelf.rebuildSideMenu()
        // Posted so the column count is worked out after the coming layout pass.
        binding.recyclerView.post { relayoutGrid() }
        AppVersionChecker.handleEnterForeground(this)
    }

    /**
     * Unregisters the receivers registered in onResume; the two calls must stay paired.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(libraryReceiver)
        unregisterReceiver(remoteReceiver)
        unregisterReceiver(coverReceiver)
        unregisterReceiver(downloadReceiver)
        unregisterReceiver(bookmarkReceiver)
    }

    /**
     * Takes a shared file from the intent data or from EXTRA_STREAM, but imports it only for VIEW
     * or SEND. The activity intent is then replaced by a plain one, so the share is not handled
     * again when the intent is read later.
     */
    private fun handleShareIntent(intent: Intent?) {
        intent ?: return
        val uri = intent.data ?: (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri) ?: return
        if (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_SEND) {
            ShareImportManager.handleIntent(this, uri)
            setIntent(Intent(this, LocalLibraryActivity::class.java))
        }
    }

    /**
     * Reuses the stored manager when it exists, only updating its span and reattaching it if the
     * remote controller had set another manager on the grid view.
     */
    private fun setupGridLayoutManager() {
        val targetSpan = gridColumnCount()
        val existing = gridLayoutManager
        if (existing != null) {
            if (existing.spanCount != targetSpan) existing.spanCount = targetSpan
            if (binding.recyclerView.layoutManager !== existing) {
                binding.recyclerView.layoutManager = existing
            }
            return
        }
        gridLayoutManager = GridLayoutManager(this, targetSpan)
        binding.recyclerView.layoutManager = gridLayoutManager
    }

    /**
     * With content, exactly one of the two views is visible, chosen by isGridLayout; without
     * content, both are hidden and the empty view takes over.
     */
    private fun applyShelfListVisibility(hasContent: Boolean) {
        if (!hasContent) {
            binding.recyclerView.visibility = View.GONE
            binding.recyclerViewList.visibility = View.GONE
            return
        }
        if (isGridLayout) {
            binding.recyclerView.visibility = View.VISIBLE
            binding.recyclerViewList.visibility = View.GONE
        } else {
            binding.recyclerView.visibility = View.GONE
            binding.recyclerViewList.visibility = View.VISIBLE
        }
    }

    /**
     * Both adapters get the same list, and the span is recomputed because on phones it depends on
     * the row count.
     */
    private fun submitLocalList(list: List<ComicItemModel>) {
        adapter.submit(list)
        listAdapter.submit(list)
        updateGridSpan()
    }

    /**
     * Phones use 3 columns above 6 items and 2 otherwise. Tablets fit as many 130dp cells as the
     * width allows, but never fewer than 3. Example: 1000px usable, 20px spacing, 390px cells
     * gives 1020 / 410 = 2, raised to 3; 2000px usable gives 2020 / 410 = 4.
     */
    private fun gridColumnCount(): Int {
        if (GlobalSetting.isPad.not()) {
            // remoteShelf is not yet created when the grid is first set up in onCreate
            val itemCount = if (::remoteShelf.isInitialized && remoteShelf.isActive()) remoteShelf.displayItemCount() else dataList.size
            return if (itemCount > 6) 3 else 2
        }
        // Before the first layout the width is 0, so a width from screen settings is used instead.
        val availableWidth = binding.recyclerView.width.takeIf { it > 0 }
            ?: (GlobalSetting.screenWidth * resources.displayMetrics.density).toInt()
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.library_grid_h_padding) * 2
        val spacing = resources.getDimensionPixelSize(R.dimen.library_grid_spacing)
        val approxItemWidth = UiUtil.dp(this, 130f)
        val usableWidth = availableWidth - horizontalPadding
        // Guards the division below against padding that takes up the whole width.
        if (usableWidth <= 0) return 3
        return ((usableWidth + spacing) / (approxItemWidth + spacing)).coerceAtLeast(3)
    }

    /**
     * Wires toolbar, empty-view, side-menu and selection-bar buttons, plus long-press on both
     * recyclers; remote-specific buttons are not bound here.
     */
    private fun bindActions() {
        val selection = binding.selectionOverlay
        binding.sideMenu.menuSettings.setOnClickListener { openSettings() }
        binding.btnRefresh.setOnClickListener { refreshLibrary() }
        binding.btnAdd.setOnClickListener { toggleImportPopover() }
        binding.btnSort.setOnClickListener { toggleToolbarPopover(PopoverType.SORT) }
        binding.btnFilter.setOnClickListener { toggleToolbarPopover(PopoverType.FILTER) }
        binding.btnGrid.setOnClickListener { switchGridMode(true) }
        binding.btnList.setOnClickListener { switchGridMode(false) }
        binding.toolbarMask.setOnClickListener { hideAllPopovers() }
        binding.emptyView.btnImport.setOnClickListener { showImportPopover() }

        selection.selectAllBar.setOnClickListener { toggleSelectAll() }
        selection.btnShare.setOnClickListener { shareSelectedItems() }
        selection.btnRename.setOnClickListener { renameSelectedItem() }
        selection.btnCover.setOnClickListener { changeCoverSelectedItem() }
        selection.btnCollect.setOnClickListener { collectSelectedItems() }
        selection.btnPin.setOnClickListener { pinSelectedItems() }
        selection.btnDelete.setOnClickListener { deleteSelectedItems() }
        selection.btnCloseSelection.setOnClickListener { exitSelectionMode() }

        // Both recyclers route long presses to one handler, so grid and list behave the same.
        binding.recyclerView.addOnItemTouchListener(LongPressHandler(binding.recyclerView) { pos ->
            onLibraryLongPress(pos)
        })
        binding.recyclerViewList.addOnItemTouchListener(LongPressHandler(binding.recyclerViewList) { pos ->
            onLibraryLongPress(pos)
        })
    }

    /**
     * Remote shelves handle their own long press; locally the position is checked against dataList
     * before selection starts with that row.
     */
    private fun onLibraryLongPress(pos: Int) {
        if (remoteShelf.isActive()) {
            remoteShelf.handleLongPress(pos)
            return
        }
        if (pos < 0 || pos >= dataList.size) return
        enterSelectionMode(dataList[pos].itemId)
    }

    /**
     * The WeChat and QQ rows open the same share-import guide; only the file row uses the document
     * picker.
     */
    private fun setupImportPopover() {
        bindImportRow(
            binding.importPopover.rowWifi,
            R.drawable.home_import_wifi,
            R.string.import_wifi,
        ) {
            hideImportPopover()
            startActivity(Intent(this, WiFiImportActivity::class.java))
        }
        bindImportRow(
            binding.importPopover.rowFile,
            R.drawable.home_import_file,
            R.string.import_file,
        ) {
            hideImportPopover()
            // Opens the system picker for any openable type with multiple selection; the chosen
            // URIs return through pickFiles.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            pickFiles.launch(intent)
        }
        bindImportRow(
            binding.importPopover.rowWechat,
            R.drawable.home_import_wechat,
            R.string.import_wechat,
        ) {
            hideImportPopover()
            startActivity(Intent(this, ShareImportGuideActivity::class.java))
        }
        bindImportRow(
            binding.importPopover.rowQq,
            R.drawable.home_import_qq,
            R.string.import_qq,
        ) {
            hideImportPopover()
            startActivity(Intent(this, ShareImportGuideActivity::class.java))
        }
    }

    /**
     * Builds one icon-plus-label row in code. The row is emptied first, so binding it again does
     * not duplicate its children.
     */
    private fun bindImportRow(
        row: LinearLayout,
        iconRes: Int,
        titleRes: Int,
        onClick: () -> Unit,
    ) {
        row.removeAllViews()
        val iconSize = resources.getDimensionPixelSize(R.dimen.toolbar_icon_small)
        val icon = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(iconRes)
        }
        val title = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = UiUtil.dp(this@LocalLibraryActivity, 5f) }
            setText(titleRes)
            setTextColor(ColorDefine.hex("#333333"))
            setTextSizeW(13f)
        }
        row.addView(icon)
        row.addView(title)
        row.setOnClickListener { onClick() }
    }

    /**
     * Empties both adapters, scrolls to the top and shows the generic no-data state with an import
     * button; used while switching shelves, before the real data and empty state are applied.
     */
    private fun clearLocalDisplay() {
        dataList = emptyList()
        submitLocalList(emptyList())
        binding.recyclerView.scrollToPosition(0)
        binding.recyclerViewList.scrollToPosition(0)
        binding.emptyView.root.visibility = View.VISIBLE
        applyShelfListVisibility(false)
        binding.emptyView.emptyTitle.setText(R.string.empty_no_data_title)
        binding.emptyView.emptyTip.visibility = View.GONE
        binding.emptyView.btnImport.visibility = View.VISIBLE
    }

    /**
     * Picking the current local shelf is a no-op unless a remote shelf is shown, in which case
     * picking any local shelf leaves the remote view through remoteShelf.selectLocal(). Sort type
     * is normalized first, because favorites and bookmarks allow different sort keys.
     */
    private fun switchLocalShelf(mode: LocalShelfMode) {
        if (localShelfMode == mode && !remoteShelf.isActive()) return
        localShelfMode = mode
        normalizeSortType()
        hideAllPopovers()
        if (isSelectionMode) exitSelectionMode()
        if (remoteShelf.isActive()) {
            remoteShelf.selectLocal()
        } else {
            clearLocalDisplay()
            loadLibraryData()
            updateLocalToolbar()
            remoteShelf.rebuildSideMenu()
        }
    }

    /**
     * Remote shelves show refresh, rename and sort and hide add and filter. Locally, every shelf
     * but DISK hides refresh, add and the top row; RECENT also hides sort and filter, and
     * BOOKMARKS hides filter.
     */
    private fun updateLocalToolbar() {
        normalizeSortType()
        if (remoteShelf.isActive()) {
            binding.toolbarTopRow.visibility = View.VISIBLE
            binding.btnRefresh.visibility = View.VISIBLE
            binding.btnRemoteRename.visibility = View.VISIBLE
            binding.btnAdd.visibility = View.GONE
            binding.btnSort.visibility = View.VISIBLE
            binding.btnFilter.visibility = View.GONE
            (binding.toolbarRow.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.topMargin = UiUtil.dp(this, 10f)
            }
            return
        }
        binding.btnRemoteRename.visibility = View.GONE
        val nonDisk = localShelfMode != LocalShelfMode.DISK
        val isRecent = localShelfMode == LocalShelfMode.RECENT
        val hideFilter = isRecent || localShelfMode == LocalShelfMode.BOOKMARKS
        binding.btnRefresh.visibility = if (nonDisk) View.GONE else View.VISIBLE
        binding.btnAdd.visibility = if (nonDisk) View.GONE else View.VISIBLE
        binding.btnSort.visibility = if (isRecent) View.GONE else View.VISIBLE
        binding.btnFilter.visibility = if (hideFilter) View.GONE else View.VISIBLE
        binding.toolbarTopRow.visibility = if (nonDisk) View.GONE else View.VISIBLE
        (binding.toolbarRow.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.topMargin = if (nonDisk) 0 else UiUtil.dp(this, 10f)
            binding.toolbarRow.layoutParams = params
        }
        // Any shelf other than DISK closes an open toolbar popover, since its button may just have
        // been hidden.
        if (isRecent || hideFilter || nonDisk) hideToolbarPopover()
    }

    /**
     * Reloads the library from disk, then builds the unfiltered rows for the current shelf; on
     * DISK, download rows come before the comics.
     */
    private fun loadLibraryData() {
        if (remoteShelf.isActive()) return
        ComicLibraryManager.reloadLibrary()
        allDataList = when (localShelfMode) {
            LocalShelfMode.DISK -> RemoteDownloadManager.displayModels() + ComicLibraryManager.comics
            // Bookmarks come back already sorted, by title when the sort type is FILE_NAME.
            LocalShelfMode.BOOKMARKS -> ComicBookmarkManager.displayModels(byTitle = sortType == ComicSortType.FILE_NAME)
            LocalShelfMode.FAVORITES -> ComicLibraryManager.favoriteComics()
            LocalShelfMode.RECENT -> ComicLibraryManager.recentReadComics()
        }
        reloadLibraryList()
    }

    /**
     * Keeps download rows current without a full reload. If the download ids, in order, differ
     * from the rows held, the shelf is reloaded; otherwise the rows are swapped in place. Example:
     * held [d1, d2] and new [d1, d2] gives a patch; new [d1] gives a reload.
     */
    private fun refreshLocalDownloadProgress() {
        if (localShelfMode != LocalShelfMode.DISK || remoteShelf.isActive()) return
        val downloadModels = RemoteDownloadManager.displayModels()
        val currentDownloadIds = allDataList
            .filter { RemoteDownloadManager.isDownloadItemId(it.itemId) }
            .map { it.itemId }
        val newDownloadIds = downloadModels.map { it.itemId }
        if (currentDownloadIds != newDownloadIds) {
            loadLibraryData()
            return
        }
        if (downloadModels.isEmpty()) return
        val byId = downloadModels.associateBy { it.itemId }
        // Replaces matching rows in both lists so selection and empty checks see the same progress
        // values the adapters show.
        allDataList = allDataList.map { byId[it.itemId] ?: it }
        dataList = dataList.map { byId[it.itemId] ?: it }
        adapter.patchDownloadItems(downloadModels)
        listAdapter.patchDownloadItems(downloadModels)
    }

    private fun refreshLibrary() {
        hideAllPopovers()
        if (remoteShelf.isActive()) {
            remoteShelf.onRefresh()
        } else {
            loadLibraryData()
        }
    }

    /**
     * Turns allDataList into dataList for the current shelf and refreshes empty state, selection
     * UI and span; a remote shelf is refreshed instead.
     */
    private fun reloadLibraryList() {
        if (remoteShelf.isActive()) {
            remoteShelf.onRefresh()
            return
        }
        if (isSelectionMode) {
            // Drops selected ids whose rows are gone; selection mode ends only when nothing stays
            // selected and nothing is shown.
            selectedIds = selectedIds.filter { id -> allDataList.any { it.itemId == id } }.toMutableSet()
            if (selectedIds.isEmpty() && dataList.isEmpty()) exitSelectionMode()
        }

        // The recent shelf is read fresh from the manager and ignores the filter; it is always
        // ordered by last view time.
        if (localShelfMode == LocalShelfMode.RECENT) {
            dataList = sortRecentReadList(ComicLibraryManager.recentReadComics())
            submitLocalList(dataList)
            updateEmptyView()
            if (isSelectionMode) updateSelectionUI() else updateGridSpan()
            return
        }

        // Bookmarks come already ordered from the manager, using the byTitle flag, and skip the
        // filter. allDataList is replaced so selection pruning and empty-state checks see the same
        // rows.
        if (localShelfMode == LocalShelfMode.BOOKMARKS) {
            dataList = ComicBookmarkManager.displayModels(byTitle = sortType == ComicSortType.FILE_NAME)
            allDataList = dataList
            if (isSelectionMode) {
                selectedIds = selectedIds.filter { id -> dataList.any { it.itemId == id } }.toMutableSet()
                if (selectedIds.isEmpty() && dataList.isEmpty()) exitSelectionMode()
            }
            submitLocalList(dataList)
            updateEmptyView()
            if (isSelectionMode) updateSelectionUI() else updateGridSpan()
            return
        }

        // Download rows bypass the filter and sort and always lead the disk shelf; on favorites
        // they are left out.
        val downloadRows = if (localShelfMode == LocalShelfMode.DISK) {
            allDataList.filter { RemoteDownloadManager.isDownloadItemId(it.itemId) }
        } else {
            emptyList()
        }
        var comicRows = allDataList.filter { RemoteDownloadManager.isDownloadItemId(it.itemId).not() }
        // Read-status filter applies only to comic rows.
        comicRows = when (filterType) {
            ComicFilterType.ALL -> comicRows
            ComicFilterType.UNREAD -> comicRows.filter { it.readStatus == ComicReadStatus.UNREAD }
            ComicFilterType.READING -> comicRows.filter { it.readStatus == ComicReadStatus.READING }
            ComicFilterType.READ -> comicRows.filter { it.readStatus == ComicReadStatus.READ }
        }

        val sorted = if (localShelfMode == LocalShelfMode.FAVORITES) {
            sortFavoritesList(comicRows)
        } else {
            sortLocalList(comicRows)
        }
        // Downloads first, then sorted comics; positions in this list are what long press and
        // select-all use.
        dataList = downloadRows + sorted
        submitLocalList(dataList)
        updateEmptyView()
        if (isSelectionMode) updateSelectionUI() else updateGridSpan()
    }

    /**
     * Shows the empty view only when dataList is empty, with a title that depends on the shelf and
     * on whether the shelf itself or just the filter result is empty.
     */
    private fun updateEmptyView() {
        val empty = dataList.isEmpty()
        binding.emptyView.root.visibility = if (empty) View.VISIBLE else View.GONE
        applyShelfListVisibility(empty.not())
        if (empty) {
            when (localShelfMode) {
                LocalShelfMode.BOOKMARKS -> {
                    binding.emptyView.emptyTitle.setText(R.string.empty_bookmarks_title)
                    binding.emptyView.emptyTip.visibility = View.GONE
                    binding.emptyView.btnImport.visibility = View.GONE
                }
                LocalShelfMode.FAVORITES -> {
                    // Here empty means allDataList is empty: an empty favorites shelf gets its own
                    // title, while favorites hidden by the filter get the filter title and tip.
                    val empty = allDataList.isEmpty()
                    binding.emptyView.emptyTitle.setText(
                        if (empty) R.string.empty_favorites_title else R.string.empty_filter_title
                    )
                    binding.emptyView.emptyTip.visibility = if (empty) View.GONE else View.VISIBLE
                    binding.emptyView.btnImport.visibility = View.GONE
                }
                LocalShelfMode.RECENT -> {
                    binding.emptyView.emptyTitle.setText(R.string.empty_recent_title)
                    binding.emptyView.emptyTip.visibility = View.GONE
                    binding.emptyView.btnImport.visibility = View.GONE
                }
                else -> {
                    // On the disk shelf, the import button appears only when there is nothing at
                    // all, not when the filter hid everything.
                    val empty = allDataList.isEmpty()
                    binding.emptyView.emptyTitle.setText(
                        if (empty) R.string.empty_no_data_title else R.string.empty_filter_title
                    )
                    binding.emptyView.emptyTip.visibility = if (empty) View.GONE else View.VISIBLE
                    binding.emptyView.btnImport.visibility = if (empty) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Icons change right away, while the actual switch is posted and coalesced. Example: in grid
     * mode, tapping list then grid before the post runs sets pending to false, then to true; the
     * post applies true, which is already the mode, so nothing moves.
     */
    private fun switchGridMode(grid: Boolean) {
        binding.btnGrid.setImageResource(if (grid) R.drawable.home_gzl else R.drawable.home_gz)
        binding.btnList.setImageResource(if (grid) R.drawable.home_lb else R.drawable.home_lbl)
        // Returns early only when no switch is pending and this mode is already active; with a
        // switch pending, a tap back must overwrite it.
        if (pendingGridMode == null && isGridLayout == grid) return
        pendingGridMode = grid
        if (gridModeApplyPosted) return
        gridModeApplyPosted = true
        binding.btnGrid.post {
            gridModeApplyPosted = false
            val target = pendingGridMode ?: return@post
            pendingGridMode = null
            applyGridModeNow(target)
        }
    }

    /**
     * Stops both scrolls, then moves the target view to the first visible position of the old one,
     * so the reader stays at the same place.
     */
    private fun applyGridModeNow(grid: Boolean) {
        if (isGridLayout == grid) return
        val fromRecycler = if (isGridLayout) binding.recyclerView else binding.recyclerViewList
        val toRecycler = if (grid) binding.recyclerView else binding.recyclerViewList
        fromRecycler.stopScroll()
        toRecycler.stopScroll()
        val fromGrid = fromRecycler.layoutManager as? GridLayoutManager
        val first = fromGrid?.findFirstVisibleItemPosition() ?: 0
        isGridLayout = grid
        // findFirstVisibleItemPosition gives -1 when nothing is laid out, in which case the target
        // view is not scrolled.
        if (first >= 0) {
            (toRecycler.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(first, 0)
        }
        val hasContent = if (remoteShelf.isActive()) remoteShelf.hasDisplayContent() else dataList.isNotEmpty()
        applyShelfListVisibility(hasContent)
    }

    private fun updateGridSpan() {
        relayoutGrid()
    }

    /**
     * Writes spanCount only when it differs from the value already set.
     */
    private fun relayoutGrid() {
        val spanCount = gridColumnCount()
        if (gridLayoutManager?.spanCount != spanCount) {
            gridLayoutManager?.spanCount = spanCount
        }
    }

    /**
     * Ignored on remote shelves. In selection mode a tap toggles the row; a download row resumes a
     * paused or failed task and opens the progress dialog; a bookmark opens the reader at its
     * saved page; any other row opens the reader from its own position.
     */
    private fun onItemClick(item: ComicItemModel) {
        if (remoteShelf.isActive()) return
        if (isSelectionMode) {
            if (selectedIds.contains(item.itemId)) selectedIds.remove(item.itemId) else selectedIds.add(item.itemId)
            updateSelectionUI()
            return
        }
        if (RemoteDownloadManager.isDownloadItemId(item.itemId)) {
            val taskId = RemoteDownloadManager.taskIdFromItemId(item.itemId) ?: return
            RemoteDownloadTaskStore.load(taskId)?.let { task ->
                if (task.downloadStatus == RemoteDownloadStatus.PAUSED || task.downloadStatus == RemoteDownloadStatus.FAILED) {
                    RemoteDownloadManager.resume(taskId)
                }
            }
            showDownloadProgressDialog(taskId)
            return
        }
        if (localShelfMode == LocalShelfMode.BOOKMARKS) {
            val bookmark = ComicBookmarkManager.bookmark(item.itemId) ?: return
            ComicReaderActivity.start(this, bookmark.itemId, bookmark.pageIndex)
            return
        }
        ComicReaderActivity.start(this, item.itemId)
    }

    /**
     * A dialog that is already showing only changes focus and redraws; otherwise a new one is
     * built, and its dismiss listener clears both references.
     */
    private fun showDownloadProgressDialog(focusTaskId: String) {
        downloadDialogFocusTaskId = focusTaskId
        val existing = downloadProgressDialog
        if (existing?.isShowing == true) {
            refreshDownloadProgressDialog()
            return
        }
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_download_progress, null)
        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(
            this,
            R.style.Theme_Vellaren_Dialog,
        )
            .setView(view)
            .setPositiveButton(R.string.close, null)
            .create()
        downloadProgressDialog = dialog
        // Clearing these stops the download receiver from refreshing a closed dialog.
        dialog.setOnDismissListener {
            downloadProgressDialog = null
            downloadDialogFocusTaskId = null
        }
        dialog.show()
        // AlertDialog buttons exist only after show(), so the button color is set after it.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            ?.setTextColor(ColorDefine.hex("#5FBBA7"))
        refreshDownloadProgressDialog()
    }

    /**
     * Rebuilds every row from the task store on each call, with the focused task first and the
     * others kept in store order.
     */
    private fun refreshDownloadProgressDialog() {
        val dialog = downloadProgressDialog ?: return
        val container = dialog.findViewById<LinearLayout>(R.id.taskContainer) ?: return
        container.removeAllViews()

        var tasks = RemoteDownloadTaskStore.allTasks()
        downloadDialogFocusTaskId?.let { focus ->
            val focused = tasks.find { it.taskId == focus }
            if (focused != null) {
                tasks = listOf(focused) + tasks.filterNot { it.taskId == focus }
            }
        }

        // With no tasks left, a centered placeholder line replaces the rows.
        if (tasks.isEmpty()) {
            val empty = TextView(this).apply {
                text = getString(R.string.download_progress_empty)
                setTextColor(ColorDefine.hex("#999999"))
                textSize = 13f
                gravity = android.view.Gravity.CENTER
            }
            container.addView(empty)
            return
        }

        val rowInflater = LayoutInflater.from(this)
        for (task in tasks) {
            val row = rowInflater.inflate(R.layout.item_download_progress_row, container, false)
            row.findViewById<TextView>(R.id.fileName).text = task.fileName
            val status = row.findViewById<TextView>(R.id.statusText)
            when (task.downloadStatus) {
                RemoteDownloadStatus.DOWNLOADING, RemoteDownloadStatus.QUEUED -> {
                    status.text = getString(R.string.download_status_downloading)
                    status.setTextColor(ColorDefine.hex("#5FBBA7"))
                }
                RemoteDownloadStatus.PAUSED -> {
                    status.text = getString(R.string.download_status_paused)
                    status.setTextColor(ColorDefine.hex("#999999"))
                }
                RemoteDownloadStatus.FAILED -> {
                    status.text = getString(R.string.download_status_failed)
                    status.setTextColor(ColorDefine.hex("#E35D5D"))
                }
            }
            val bar = row.findViewById<android.widget.ProgressBar>(R.id.progressBar)
            val total = task.totalBytes
            // Percent of known size, clamped to 0..100; an unknown or zero total with some bytes
            // shows 5 so progress is visible. Example: 30MB of 120MB gives 25.
            val percent = when {
                total != null && total > 0 -> ((task.bytesDownloaded * 100.0) / total).toInt().coerceIn(0, 100)
                task.bytesDownloaded > 0 -> 5
                else -> 0
            }
            bar.progress = percent
            row.findViewById<TextView>(R.id.sizeText).text =
                RemoteSizeFormat.progress(task.bytesDownloaded, task.totalBytes)
            // Deleting rebuilds the download item id from the prefix and task id, closes the
            // dialog when no task is left, and reloads the shelf so the row disappears.
            row.findViewById<TextView>(R.id.btnDelete).setOnClickListener {
                AppDialog.confirm(this, getString(R.string.download_delete_confirm)) {
                    RemoteDownloadManager.deleteTasks(setOf(RemoteDownloadManager.ITEM_ID_PREFIX + task.taskId))
                    if (RemoteDownloadManager.allTasks().isEmpty()) {
                        dialog.dismiss()
                    } else {
                        refreshDownloadProgressDialog()
                    }
                    loadLibraryData()
                }
            }
            container.addView(row)
        }
    }

    /**
     * Leaves selection and any remote shelf before opening settings, so the local shelf is shown
     * on return.
     */
    private fun openSettings() {
        hideAllPopovers()
        if (isSelectionMode) exitSelectionMode()
        if (remoteShelf.isActive()) remoteShelf.selectLocal()
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun toggleToolbarPopover(type: PopoverType) {
        if (activePopover == type) hideToolbarPopover() else showToolbarPopover(type)
    }

    /**
     * Menu tags are enum ordinals, so a picked tag maps straight back with entries[tag]. After a
     * pick the remote shelf or the local list is re-sorted and the popover closed. Alignment is
     * posted so it reads anchor positions after layout.
     */
    private fun showToolbarPopover(type: PopoverType) {
        activePopover = type
        normalizeSortType()
        val items = when (type) {
            PopoverType.SORT -> sortMenuItems()
            PopoverType.FILTER -> listOf(
                MenuItem(getString(R.string.filter_all), ComicFilterType.ALL.ordinal),
                MenuItem(getString(R.string.filter_unread), ComicFilterType.UNREAD.ordinal),
                MenuItem(getString(R.string.filter_reading), ComicFilterType.READING.ordinal),
                MenuItem(getString(R.string.filter_read), ComicFilterType.READ.ordinal),
            )
            else -> return
        }
        // The check mark uses a mapped tag, because the stored sort type may name a key this menu
        // does not list.
        val selectedTag = when (type) {
            PopoverType.SORT -> sortSelectedTag()
            PopoverType.FILTER -> filterType.ordinal
            else -> 0
        }
        buildMenuPopover(items, selectedTag) { tag ->
            when (type) {
                PopoverType.SORT -> sortType = ComicSortType.entries[tag]
                PopoverType.FILTER -> filterType = ComicFilterType.entries[tag]
                else -> Unit
            }
            if (remoteShelf.isActive()) remoteShelf.applySortFilter()
            else reloadLibraryList()
            hideToolbarPopover()
        }
        binding.menuPopover.root.visibility = View.VISIBLE
        binding.btnSort.setImageResource(if (type == PopoverType.SORT) R.drawable.home_updownl else R.drawable.home_updown)
        binding.btnFilter.setImageResource(if (type == PopoverType.FILTER) R.drawable.home_siftl else R.drawable.home_sift)
        val anchor = if (type == PopoverType.SORT) binding.btnSort else binding.btnFilter
        updatePopoverMask()
        binding.rootLayout.post { alignPopoverToAnchor(binding.menuPopover.root, anchor) }
    }

    /**
     * Also resets both toolbar icons to their idle state.
     */
    private fun hideToolbarPopover() {
        activePopover = PopoverType.NONE
        binding.menuPopover.root.visibility = View.GONE
        binding.btnSort.setImageResource(R.drawable.home_updown)
        binding.btnFilter.setImageResource(R.drawable.home_sift)
        updatePopoverMask()
    }

    private fun toggleImportPopover() {
        if (isImportPopoverVisible) hideImportPopover() else showImportPopover()
    }

    /**
     * Closes any toolbar popover first, so at most one popover is open at a time.
     */
    private fun showImportPopover() {
        hideToolbarPopover()
        isImportPopoverVisible = true
        binding.importPopover.root.visibility = View.VISIBLE
        updatePopoverMask()
        binding.rootLayout.post { alignPopoverToAnchor(binding.importPopover.root, binding.btnAdd) }
    }

    private fun hideImportPopover() {
        isImportPopoverVisible = false
        binding.importPopover.root.visibility = View.GONE
        updatePopoverMask()
    }

    private fun hideAllPopovers() {
        hideToolbarPopover()
        hideImportPopover()
    }

    /**
     * The mask shows while any popover is open; the z-order is mask, then open popovers, then the
     * selection overlay on top.
     */
    private fun updatePopoverMask() {
        val show = activePopover != PopoverType.NONE || isImportPopoverVisible
        binding.toolbarMask.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        binding.toolbarMask.bringToFront()
        if (isImportPopoverVisible) binding.importPopover.root.bringToFront()
        if (activePopover != PopoverType.NONE) binding.menuPopover.root.bringToFront()
        binding.selectionOverlay.root.bringToFront()
    }

    /**
     * Places the popover 8dp below the anchor and right-aligned with it, in root-layout
     * coordinates. Example: anchor top 200, root top 50, anchor height 40, 8dp as 24px gives
     * topMargin 214; root x 0, width 1080, anchor right 1040 gives marginEnd 40, but never below
     * 8dp.
     */
    private fun alignPopoverToAnchor(popover: View, anchor: View) {
        val lp = popover.layoutParams as? FrameLayout.LayoutParams ?: return
        val anchorLoc = IntArray(2)
        val rootLoc = IntArray(2)
        anchor.getLocationOnScreen(anchorLoc)
        binding.rootLayout.getLocationOnScreen(rootLoc)
        lp.gravity = Gravity.TOP or Gravity.END
        lp.topMargin = anchorLoc[1] - rootLoc[1] + anchor.height + UiUtil.dp(this, 8f)
        val anchorRight = anchorLoc[0] + anchor.width
        lp.marginEnd = (rootLoc[0] + binding.rootLayout.width - anchorRight).coerceAtLeast(UiUtil.dp(this, 8f))
        popover.layoutParams = lp
    }

    /**
     * One popover menu row; tag carries the enum ordinal handed back to onSelect.
     */
    private data class MenuItem(val title: String, val tag: Int)

    /**
     * Rebuilds the popover from scratch with a divider between rows. Divider height is half a dp
     * but at least 1px: density 1 gives 0, raised to 1; density 3 gives 1.
     */
    private fun buildMenuPopover(items: List<MenuItem>, selectedTag: Int, onSelect: (Int) -> Unit) {
        val layout = binding.menuPopover.root
        layout.removeAllViews()
        items.forEachIndexed { index, item ->
            if (index > 0) {
                val divider = View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (0.5f * resources.displayMetrics.density).toInt().coerceAtLeast(1),
                    )
                    setBackgroundColor(ColorDefine.hex("#EEEEEE"))
                }
                layout.addView(divider)
            }
            val row = layoutInflater.inflate(R.layout.popover_menu_row, layout, false)
            row.findViewById<TextView>(R.id.title).text = item.title
            row.findViewById<View>(R.id.check).visibility =
                if (item.tag == selectedTag) View.VISIBLE else View.GONE
            row.setOnClickListener { onSelect(item.tag) }
            layout.addView(row)
        }
    }

    /**
     * Starts selection with the long-pressed row as the only selected id.
     */
    private fun enterSelectionMode(itemId: String) {
        hideAllPopovers()
        isSelectionMode = true
        selectedIds = mutableSetOf(itemId)
        updateSelectionUI(animated = true)
    }

    /**
     * Does nothing when not selecting, so callers can call it unconditionally.
     */
    private fun exitSelectionMode() {
        if (!isSelectionMode) return
        isSelectionMode = false
        selectedIds.clear()
        updateSelectionUI(animated = true)
    }

    /**
     * Starts the bars off screen and fades them in; the minimum distances cover bars whose height
     * is still 0 before measurement.
     */
    private fun playSelectionOverlayEnter(root: View) {
        val top = root.findViewById<View>(R.id.topBar) ?: return
        val bottom = root.findViewById<View>(R.id.bottomBar) ?: return
        top.translationY = -top.height.toFloat().coerceAtLeast(UiUtil.dp(this, 44f).toFloat())
        bottom.translationY = bottom.height.toFloat().coerceAtLeast(UiUtil.dp(this, 80f).toFloat())
        top.alpha = 0f
        bottom.alpha = 0f
        top.animate().translationY(0f).alpha(1f).setDuration(280).start()
        bottom.animate().translationY(0f).alpha(1f).setDuration(280).start()
    }

    /**
     * Each bar calls done at its end, and onEnd runs only on the second call. The bars are then
     * reset to their resting position and opacity so the next enter animation starts from a known
     * state.
     */
    private fun playSelectionOverlayExit(root: View, onEnd: () -> Unit) {
        val top = root.findViewById<View>(R.id.topBar) ?: run { onEnd(); return }
        val bottom = root.findViewById<View>(R.id.bottomBar) ?: run { onEnd(); return }
        var finished = 0
        // runs onEnd once both bar animations have finished
        val done = {
            if (++finished >= 2) {
                top.translationY = 0f
                bottom.translationY = 0f
                top.alpha = 1f
                bottom.alpha = 1f
                onEnd()
            }
        }
        top.animate().translationY(-top.height.toFloat()).alpha(0f).setDuration(320).withEndAction(done).start()
        bottom.animate().translationY(bottom.height.toFloat()).alpha(0f).setDuration(320).withEndAction(done).start()
    }

    private fun applySelectionStatusBar(on: Boolean) {
        window.statusBarColor = ContextCompat.getColor(
            this,
            if (on) R.color.bg_white else R.color.bg_page,
        )
    }

    /**
     * Redraws the overlay for the current selection: select-all state, count, which actions are
     * enabled, action labels, list padding and overlay visibility, then rebinds both adapters so
     * check marks update.
     */
    private fun updateSelectionUI(animated: Boolean = false) {
        val overlay = binding.selectionOverlay.root
        val show = isSelectionMode
        val wasVisible = overlay.visibility == View.VISIBLE
        binding.sideMenu.root.isEnabled = !show
        applySelectionStatusBar(show)

        // All are selected when the set size equals the shown row count; an empty shelf never
        // counts as all selected.
        val allSelected = dataList.isNotEmpty() && selectedIds.size == dataList.size
        binding.selectionOverlay.selectAllCircle.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ColorDefine.hex(if (allSelected) "#5FBBA7" else "#CCCCCC"))
        }
        binding.selectionOverlay.selectAllCheck.visibility =
            if (allSelected) View.VISIBLE else View.GONE
        binding.selectionOverlay.selectionCountLabel.text =
            getString(R.string.selected_count_format, selectedIds.size)

        // On the bookmarks shelf only delete makes sense, so the other actions are hidden rather
        // than disabled.
        val deleteOnly = !remoteShelf.isActive() && localShelfMode == LocalShelfMode.BOOKMARKS
        applySelectionDeleteOnlyMode(deleteOnly)

        val comicIds = selectedComicIds()
        val hasComics = !deleteOnly && comicIds.isNotEmpty()
        // Share, rename and cover need exactly one comic. Example: one comic plus one download
        // selected gives one comic id, so those three are enabled; delete counts every selected
        // id.
        val single = !deleteOnly && comicIds.size == 1
        setEnabledWithAlpha(binding.selectionOverlay.btnShare, single)
        setEnabledWithAlpha(binding.selectionOverlay.btnRename, single)
        setEnabledWithAlpha(binding.selectionOverlay.btnCover, single)
        setEnabledWithAlpha(binding.selectionOverlay.btnCollect, hasComics)
        setEnabledWithAlpha(binding.selectionOverlay.btnPin, hasComics)
        setEnabledWithAlpha(binding.selectionOverlay.btnDelete, selectedIds.isNotEmpty())

        // Labels reflect the toggle the button will perform: all selected comics favorite shows
        // uncollect, all pinned shows unpin.
        if (hasComics) {
            val allFav = comicIds.all { id -> dataList.find { it.itemId == id }?.isFavorite == true }
            binding.selectionOverlay.collectLabel.setText(if (allFav) R.string.uncollect else R.string.collect)
            val allPinned = comicIds.all { id -> dataList.find { it.itemId == id }?.isPinned == true }
            binding.selectionOverlay.pinLabel.setText(if (allPinned) R.string.unpin else R.string.pin)
        } else {
            binding.selectionOverlay.collectLabel.setText(R.string.collect)
            binding.selectionOverlay.pinLabel.setText(R.string.pin)
        }

        // Adds 80dp of bottom padding while selecting, so the last rows can scroll above the
        // bottom action bar.
        val listBottomPad = if (show) UiUtil.dp(this, 80f) else 0
        for (recycler in listOf(binding.recyclerView, binding.recyclerViewList)) {
            recycler.setPadding(
                recycler.paddingLeft,
                recycler.paddingTop,
                recycler.paddingRight,
                UiUtil.dp(this, 20f) + listBottomPad,
            )
        }

        if (show) {
            overlay.bringToFront()
            // Animates only on a hidden-to-shown change; the post gives the bars measured heights
            // before they are offset.
            if (animated && !wasVisible) {
                overlay.visibility = View.VISIBLE
                overlay.post { playSelectionOverlayEnter(overlay) }
            } else {
                overlay.visibility = View.VISIBLE
            }
        } else {
            // When hiding, the overlay stays visible until the exit animation ends.
            if (animated && wasVisible) {
                playSelectionOverlayExit(overlay) { overlay.visibility = View.GONE }
            } else {
                overlay.visibility = View.GONE
            }
        }
        adapter.notifyDataSetChanged()
        listAdapter.notifyDataSetChanged()
    }

    private fun setEnabledWithAlpha(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.4f
    }

    /**
     * In delete-only mode the delete button shrinks to its content, at least 60dp, and is
     * centered; otherwise it shares the bar width equally with the other actions.
     */
    private fun applySelectionDeleteOnlyMode(on: Boolean) {
        val actions = listOf(
            binding.selectionOverlay.btnShare,
            binding.selectionOverlay.btnRename,
            binding.selectionOverlay.btnCover,
            binding.selectionOverlay.btnCollect,
            binding.selectionOverlay.btnPin,
        )
        actions.forEach { it.visibility = if (on) View.GONE else View.VISIBLE }
        val deleteBtn = binding.selectionOverlay.btnDelete
        (deleteBtn.layoutParams as LinearLayout.LayoutParams).apply {
            if (on) {
                width = LinearLayout.LayoutParams.WRAP_CONTENT
                weight = 0f
                deleteBtn.minimumWidth = UiUtil.dp(this@LocalLibraryActivity, 60f)
                binding.selectionOverlay.bottomBar.gravity = Gravity.CENTER
            } else {
                width = 0
                weight = 1f
                deleteBtn.minimumWidth = 0
                binding.selectionOverlay.bottomBar.gravity = Gravity.CENTER_VERTICAL
            }
            deleteBtn.layoutParams = this
        }
    }

    /**
     * Clears when every shown row is selected, otherwise selects every shown row.
     */
    private fun toggleSelectAll() {
        selectedIds = if (selectedIds.size == dataList.size) mutableSetOf() else dataList.map { it.itemId }.toMutableSet()
        updateSelectionUI()
    }

    /**
     * Download rows are excluded because share, rename, cover, collect and pin apply only to
     * library comics.
     */
    private fun selectedComicIds(): List<String> =
        selectedIds.filterNot { RemoteDownloadManager.isDownloadItemId(it) }

    /**
     * Shares the single selected comic's file through the app's FileProvider, granting the
     * receiver read access to the URI.
     */
    private fun shareSelectedItems() {
        val ids = selectedComicIds()
        if (ids.size != 1) return
        val file = ComicLibraryManager.fileFor(ids[0])
        if (file == null || file.exists().not()) {
            Toast.makeText(this, R.string.share_no_file, Toast.LENGTH_SHORT).show()
            return
        }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "*/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                getString(R.string.share),
            )
        )
    }

    /**
     * Renames the single selected comic; the file extension comes from filePath, and an empty
     * name, before or after the extension is stripped, is refused with a toast and no rename.
     */
    private fun renameSelectedItem() {
        val ids = selectedComicIds()
        if (ids.size != 1) return
        val itemId = ids[0]
        val current = dataList.find { it.itemId == itemId } ?: return
        val ext = current.filePath.substringAfterLast('.', "").lowercase()
        val input = EditText(this).apply {
            setText(current.title)
            setSelection(text?.length ?: 0)
            hint = getString(R.string.rename_placeholder)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_title)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                var name = input.text?.toString()?.trim() ?: ""
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.rename_empty, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // drop a typed extension that matches the file's own
                if (ext.isNotEmpty() && name.lowercase().endsWith(".$ext")) {
                    // Example: file One.cbz, typed New.CBZ gives New; typed .cbz alone becomes
                    // empty and is refused by the check below.
                    name = name.dropLast(ext.length + 1).trim()
                }
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.rename_empty, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                ComicLibraryManager.renameItem(itemId, name)
                exitSelectionMode()
                loadLibraryData()
            }
            .show()
    }

    /**
     * Remembers the target before launching the picker; pickCover applies the cover when the image
     * returns.
     */
    private fun changeCoverSelectedItem() {
        val ids = selectedComicIds()
        if (ids.size != 1) return
        coverPickItemId = ids[0]
        pickCover.launch("image/*")
    }

    /**
     * Collect is all-or-nothing: unless every selected comic is already a favorite, all become
     * favorites. Example: two selected, one favorite, so both are set to favorite.
     */
    private fun collectSelectedItems() {
        if (selectedIds.isEmpty()) return
        val ids = selectedComicIds().toSet()
        if (ids.isEmpty()) return
        val allFav = ids.all { id -> dataList.find { it.itemId == id }?.isFavorite == true }
        ComicLibraryManager.setFavorite(ids, !allFav)
        exitSelectionMode()
        loadLibraryData()
    }

    /**
     * Same all-or-nothing toggle as collect, applied to pinning.
     */
    private fun pinSelectedItems() {
        if (selectedIds.isEmpty()) return
        val ids = selectedComicIds().toSet()
        if (ids.isEmpty()) return
        val allPinned = ids.all { id -> dataList.find { it.itemId == id }?.isPinned == true }
        ComicLibraryManager.setPinned(ids, !allPinned)
        exitSelectionMode()
        loadLibraryData()
    }

    /**
     * After confirmation, the bookmarks shelf deletes only bookmarks; elsewhere download tasks and
     * library comics are split by id prefix and each goes to its own manager.
     */
    private fun deleteSelectedItems() {
        if (selectedIds.isEmpty()) return
        AppDialog.confirm(this, getString(R.string.delete_confirm_message)) {
            if (localShelfMode == LocalShelfMode.BOOKMARKS && !remoteShelf.isActive()) {
                ComicBookmarkManager.delete(selectedIds)
                exitSelectionMode()
                loadLibraryData()
                return@confirm
            }
            val downloadIds = selectedIds.filter { RemoteDownloadManager.isDownloadItemId(it) }.toSet()
            val comicIds = selectedIds - downloadIds
            if (downloadIds.isNotEmpty()) RemoteDownloadManager.deleteTasks(downloadIds)
            if (comicIds.isNotEmpty()) ComicLibraryManager.deleteItems(comicIds)
            exitSelectionMode()
            loadLibraryData()
        }
    }

    /**
     * The gate decides first whether this many files may be imported. Each URI is copied into
     * cache, imported, and its staged copy deleted afterwards; a URI without a name is skipped,
     * and a failed copy removes its partial file. Non-duplicate results are then recorded through
     * the gate before the shelf reloads.
     */
    private fun importUris(uris: List<Uri>) {
        ComicsUploadGate.validateBatch(this, uris.size) { ok ->
            if (!ok) return@validateBatch
            // Picked files are staged outside Library, so importFiles places them under a free
            // name (a comic with the same name stays untouched) and no refused copy is left there.
            val stagingDir = File(cacheDir, "PickerImport").apply { mkdirs() }
            val files = mutableListOf<File>()
            for (uri in uris) {
                val name = queryName(uri) ?: continue
                // keep only the last path segment so the copy stays inside the staging folder
                val target = File(stagingDir, File(name).name)
                try {
                    contentResolver.openInputStream(uri)?.use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    }
                    files.add(target)
                } catch (_: Exception) {
                    target.delete()
                }
            }
            val results = ComicLibraryManager.importFiles(files)
            files.forEach { it.delete() }
            // Empty results mean nothing could be imported; all-duplicate results only mean the
            // files were already present.
            if (results.isEmpty()) {
                Toast.makeText(this, getString(R.string.file_import_failed), Toast.LENGTH_SHORT).show()
                return@validateBatch
            }
            val acceptedFiles = results.filter { it.isDuplicate.not() }
            if (acceptedFiles.isEmpty()) {
                Toast.makeText(this, getString(R.string.file_already_downloaded), Toast.LENGTH_SHORT).show()
                return@validateBatch
            }
            ComicsUploadGate.recordImport(this, acceptedFiles) { success ->
                loadLibraryData()
                val message = if (success) {
                    getString(R.string.file_import_success_count, acceptedFiles.size)
                } else {
                    getString(R.string.file_import_failed)
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Prefers the provider's display name and falls back to the URI's last path segment when the
     * query or column is missing.
     */
    private fun queryName(uri: Uri): String? {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) return cursor.getString(index)
            }
        }
        return uri.lastPathSegment
    }

    /**
     * Favorites offer favorite time, bookmarks offer bookmark time through the CREATE_TIME tag,
     * and every other shelf, remote included, offers file name and create time.
     */
    private fun sortMenuItems(): List<MenuItem> = when {
        localShelfMode == LocalShelfMode.FAVORITES && !remoteShelf.isActive() -> listOf(
            MenuItem(getString(R.string.sort_by_filename), ComicSortType.FILE_NAME.ordinal),
            MenuItem(getString(R.string.sort_by_favorite_time), ComicSortType.FAVORITE_TIME.ordinal),
        )
        localShelfMode == LocalShelfMode.BOOKMARKS && !remoteShelf.isActive() -> listOf(
            MenuItem(getString(R.string.sort_by_bookmark_time), ComicSortType.CREATE_TIME.ordinal),
            MenuItem(getString(R.string.sort_by_book_title), ComicSortType.FILE_NAME.ordinal),
        )
        else -> listOf(
            MenuItem(getString(R.string.sort_by_filename), ComicSortType.FILE_NAME.ordinal),
            MenuItem(getString(R.string.sort_by_create_time), ComicSortType.CREATE_TIME.ordinal),
        )
    }

    /**
     * Keeps sortType valid for the current shelf: on local favorites CREATE_TIME becomes
     * FAVORITE_TIME; on bookmarks, disk, recent and remote shelves FAVORITE_TIME becomes
     * CREATE_TIME.
     */
    private fun normalizeSortType() {
        when {
            localShelfMode == LocalShelfMode.FAVORITES && !remoteShelf.isActive() -> {
                if (sortType == ComicSortType.CREATE_TIME) sortType = ComicSortType.FAVORITE_TIME
            }
            localShelfMode == LocalShelfMode.BOOKMARKS && !remoteShelf.isActive() -> {
                if (sortType == ComicSortType.FAVORITE_TIME) sortType = ComicSortType.CREATE_TIME
            }
            remoteShelf.isActive() || localShelfMode == LocalShelfMode.DISK || localShelfMode == LocalShelfMode.RECENT -> {
                if (sortType == ComicSortType.FAVORITE_TIME) sortType = ComicSortType.CREATE_TIME
            }
        }
    }

    /**
     * Maps the stored sort type to the tag shown as checked, using the same rules as
     * normalizeSortType but without changing sortType.
     */
    private fun sortSelectedTag(): Int =
        when {
            localShelfMode == LocalShelfMode.FAVORITES && !remoteShelf.isActive() &&
                sortType == ComicSortType.CREATE_TIME -> ComicSortType.FAVORITE_TIME.ordinal
            (remoteShelf.isActive() || localShelfMode != LocalShelfMode.FAVORITES) &&
                sortType == ComicSortType.FAVORITE_TIME -> ComicSortType.CREATE_TIME.ordinal
            else -> sortType.ordinal
        }

    /**
     * Pinned rows come first, newer pin time first, with a missing pin time treated as 0. Null
     * means the pair ties on pinning and the caller's own key decides.
     */
    private fun comparePinPriority(a: ComicItemModel, b: ComicItemModel): Int? {
        if (a.isPinned != b.isPinned) return if (a.isPinned) -1 else 1
        if (a.isPinned) {
            val pinA = a.pinTime ?: 0.0
            val pinB = b.pinTime ?: 0.0
            if (pinA != pinB) return if (pinA > pinB) -1 else 1
        }
        return null
    }

    private fun compareTitle(a: ComicItemModel, b: ComicItemModel): Int =
        ArchivePathUtils.comparePath(a.title, b.title)

    /**
     * Newest createTime first, ties broken by title; FAVORITE_TIME is treated like CREATE_TIME
     * here.
     */
    private fun sortLocalList(list: List<ComicItemModel>): List<ComicItemModel> =
        list.sortedWith { a, b ->
            comparePinPriority(a, b)?.let { return@sortedWith it }
            when (sortType) {
                ComicSortType.FILE_NAME -> compareTitle(a, b)
                ComicSortType.CREATE_TIME, ComicSortType.FAVORITE_TIME ->
                    if (a.createTime == b.createTime) compareTitle(a, b)
                    else if (a.createTime > b.createTime) -1 else 1
            }
        }

    /**
     * Newest favoriteTime first, with a missing time treated as 0 so those rows sink to the end;
     * FILE_NAME sorts by title.
     */
    private fun sortFavoritesList(list: List<ComicItemModel>): List<ComicItemModel> =
        list.sortedWith { a, b ->
            comparePinPriority(a, b)?.let { return@sortedWith it }
            when (sortType) {
                ComicSortType.FILE_NAME -> compareTitle(a, b)
                ComicSortType.CREATE_TIME, ComicSortType.FAVORITE_TIME -> {
                    val ta = a.favoriteTime ?: 0.0
                    val tb = b.favoriteTime ?: 0.0
                    if (ta == tb) compareTitle(a, b) else if (ta > tb) -1 else 1
                }
            }
        }

    /**
     * Ignores sortType: pinned rows first, then most recently viewed, ties by title.
     */
    private fun sortRecentReadList(list: List<ComicItemModel>): List<ComicItemModel> =
        list.sortedWith { a, b ->
            comparePinPriority(a, b)?.let { return@sortedWith it }
            val ta = a.lastViewTime ?: 0.0
            val tb = b.lastViewTime ?: 0.0
            if (ta == tb) compareTitle(a, b) else if (ta > tb) -1 else 1
        }

    /**
     * Spreads the gaps so every column gets the same total horizontal inset. Example: span 3,
     * spacing 30 gives left/right of 0/20, 10/10 and 20/0. For single-span items spanIndex is
     * always below span, so each item gets bottom spacing.
     */
    private class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: android.graphics.Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val params = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
            val span = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
            val col = params.spanIndex % span
            val left = col * spacing / span
            val right = spacing - (col + 1) * spacing / span
            outRect.left = left
            outRect.right = right
            outRect.bottom = if (params.spanIndex < span) spacing else 0
            outRect.top = 0
        }
    }

    /**
     * Adds one spacing below every list row.
     */
    private class ListSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: android.graphics.Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            outRect.bottom = spacing
        }
    }

    /**
     * Intent extra keys read by handleSelectRemoteIntent and handleAccountDeletedIntent.
     */
    companion object {
        const val EXTRA_SELECT_REMOTE_SOURCE = "selectRemoteSourceId"
        const val EXTRA_SELECT_REMOTE_LIST_URL = "selectRemoteListURL"
        const val EXTRA_ACCOUNT_DELETED = "accountDeleted"
    }
}
