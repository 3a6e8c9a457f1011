/*
 * Runs the Wi-Fi import screen. It starts the ComicWiFiTransferManager server, shows its URL with
 * a copy button, and lists the files received in the current session along with upload progress.
 * The manager sends broadcasts, and the receiver routes them onto the UI thread. Neither refresh
 * reads the intent: both read the manager's shared state. The empty-list hint depends on both the
 * received list and the progress section, so both refresh methods adjust it. Destroying the screen
 * unregisters the receiver and stops the server, so the transfer session lasts only as long as
 * this page.
 */
package com.vellaren.client.ui.imports

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vellaren.client.R
import com.vellaren.client.manager.ComicWiFiTransferManager
import com.vellaren.client.tool.AppDialog
import com.vellaren.client.ui.base.BaseActivity

/**
 * 上传快传页
 */
class WiFiImportActivity : BaseActivity() {

    /**
     * Fixed row height of 64dp converted to pixels, used to make the list exactly as tall as its
     * rows; at density 2.0 it is 128 px. It is lazy because resources are not available before the
     * activity is attached.
     */
    private val receivedRowHeight: Int by lazy {
        (64 * resources.displayMetrics.density).toInt()
    }

    private lateinit var copyTip: TextView
    private lateinit var urlText: TextView
    private lateinit var btnCopy: TextView
    private lateinit var uploadProgressBox: View
    private lateinit var uploadStatusText: TextView
    private lateinit var uploadProgressBar: ProgressBar
    private lateinit var receivedEmpty: TextView
    private lateinit var receivedList: RecyclerView

    private val adapter = WiFiReceivedAdapter()
    /**
     * Guards onDestroy so it unregisters only after a registration succeeded, and only once.
     */
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Broadcasts can still arrive while the activity is being torn down, so they are
            // dropped to avoid touching dead views.
            if (isFinishing || isDestroyed) return
            runOnUiThread {
                when (intent?.action) {
                    ComicWiFiTransferManager.WIFI_SESSION_UPDATE -> refreshReceivedList()
                    ComicWiFiTransferManager.WIFI_UPLOAD_PROGRESS_UPDATE -> refreshUploadProgress()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_import)
        title = getString(R.string.import_wifi)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        copyTip = findViewById(R.id.copyTip)
        urlText = findViewById(R.id.urlText)
        btnCopy = findViewById(R.id.btnCopy)
        uploadProgressBox = findViewById(R.id.uploadProgressBox)
        uploadStatusText = findViewById(R.id.uploadStatusText)
        uploadProgressBar = findViewById(R.id.uploadProgressBar)
        receivedEmpty = findViewById(R.id.receivedEmpty)
        receivedList = findViewById(R.id.receivedList)

        receivedList.layoutManager = LinearLayoutManager(this)
        receivedList.adapter = adapter

        btnCopy.setOnClickListener { copyLink() }

        val filter = IntentFilter().apply {
            addAction(ComicWiFiTransferManager.WIFI_SESSION_UPDATE)
            addAction(ComicWiFiTransferManager.WIFI_UPLOAD_PROGRESS_UPDATE)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true

        // The receiver is already registered, so updates sent while starting are not lost; the
        // three refreshes then show the state after start.
        val started = ComicWiFiTransferManager.start(this)
        refreshUrl()
        refreshReceivedList()
        refreshUploadProgress()

        // The error dialog appears only when Wi-Fi is present but the server failed to start.
        // Without Wi-Fi, the URL area already shows the connect tip instead.
        if (ComicWiFiTransferManager.isWiFiAvailable && !started) {
            showServerError()
        }
    }

    override fun onResume() {
        super.onResume()
        // The network may change while the screen is paused, for example if the user joins Wi-Fi
        // in settings, so the URL is read again on every resume.
        refreshUrl()
    }

    override fun onDestroy() {
        if (receiverRegistered) {
            // unregisterReceiver throws if the receiver is not registered. The error is swallowed
            // so the manager still gets stopped below.
            try {
                unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
        ComicWiFiTransferManager.stop()
        super.onDestroy()
    }

    /** 「停止并关闭」菜单项 */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is matched in onOptionsItemSelected. Finishing triggers onDestroy, which stops
        // the server.
        menu.add(0, 1, 0, getString(R.string.wifi_stop_close)).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun refreshReceivedList() {
        // The list is copied so the adapter keeps a snapshot that later changes in the manager
        // cannot alter.
        val snapshot = ComicWiFiTransferManager.sessionReceivedFiles.toList()
        val empty = snapshot.isEmpty()
        receivedList.visibility = if (!empty) View.VISIBLE else View.GONE
        // The hint stays hidden while the progress section is visible, so a first upload in
        // progress is not labelled as empty.
        receivedEmpty.visibility =
            if (!empty || ComicWiFiTransferManager.showProgressSection) View.GONE else View.VISIBLE
        adapter.submit(snapshot)
        updateReceivedListHeight(snapshot.size)
    }

    /** 列表撑满内容高度 */
    private fun updateReceivedListHeight(rowCount: Int) {
        // The resize is posted to run after the current layout pass. The parent is then asked to
        // re-measure. For example, 3 rows at 64dp give a 192dp list, and 0 rows collapse it to
        // zero height.
        receivedList.post {
            val lp = receivedList.layoutParams
            lp.height = if (rowCount > 0) rowCount * receivedRowHeight else 0
            receivedList.layoutParams = lp
            receivedList.parent?.requestLayout()
        }
    }

    private fun refreshUploadProgress() {
        val show = ComicWiFiTransferManager.showProgressSection
        uploadProgressBox.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        // uploadProgress is treated as a fraction scaled by 1000; 0.425 becomes 425.
        uploadProgressBar.progress = (ComicWiFiTransferManager.uploadProgress * 1000).toInt()
        uploadStatusText.text = ComicWiFiTransferManager.uploadStatusText(this)
        if (show) {
            receivedEmpty.visibility = View.GONE
        }
    }

    private fun refreshUrl() {
        val url = ComicWiFiTransferManager.serverUrl()
        // A null URL means the server has no usable address, so the copy tip and button are hidden
        // and the connect hint is shown in grey text.
        if (url != null) {
            copyTip.visibility = View.VISIBLE
            urlText.text = url
            urlText.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
            btnCopy.visibility = View.VISIBLE
        } else {
            copyTip.visibility = View.GONE
            urlText.text = getString(R.string.wifi_connect_tip)
            urlText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            btnCopy.visibility = View.GONE
        }
    }

    private fun copyLink() {
        // Nothing is copied when the server has no URL.
        val url = ComicWiFiTransferManager.serverUrl() ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("url", url))
        Toast.makeText(this, R.string.wifi_copy_success, Toast.LENGTH_SHORT).show()
    }

    private fun showServerError() {
        AppDialog.alert(
            this,
            getString(R.string.wifi_server_failed),
            getString(R.string.wifi_server_failed_tip)
        )
    }
}
