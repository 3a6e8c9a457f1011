/*
 * Lets the user pick a kind of remote source from a sectioned list, then either opens a form for
 * it or, for the Aliyun and Baidu types, starts an OAuth sign-in in a Custom Tab. The browser
 * redirect comes back to this activity as an intent whose data is a "vellaren" URI, read both in
 * onCreate and onNewIntent. The authorization code is exchanged for tokens in a coroutine, and the
 * resulting record is handed to RemoteBrowseActivity. The nested Adapter flattens the sections
 * into header and item rows, and each item click calls back into the activity's handler.
 */
package com.vellaren.client.ui.remote

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.AliyunDriveClient
import com.vellaren.client.tool.BaiduDriveClient
import com.vellaren.client.tool.UiUtil
import com.vellaren.client.ui.base.BaseActivity
import kotlinx.coroutines.launch

class AddRemoteSourceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.remote_add_title)
        setContentView(R.layout.activity_add_remote_source)

        // The list order sets the display order: protocol types first, then cloud types. Each
        // section becomes a header row followed by one row per type.
        val sections = listOf(
            Section(getString(R.string.remote_section_protocol), RemoteSourceType.protocolTypes),
            Section(getString(R.string.remote_section_cloud), RemoteSourceType.cloudTypes)
        )

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The order of the branches matters. ALIYUN and BAIDU are matched first, so they always go
        // to the OAuth flow whatever their isImplemented flag is. Types that are not implemented
        // get a toast, and isProtocolMount picks which message it shows.
        val onClick: (RemoteSourceType) -> Unit = { type ->
            when {
                type == RemoteSourceType.ALIYUN -> startAliyunFlow()
                type == RemoteSourceType.BAIDU -> startBaiduFlow()
                type.isImplemented -> {
                    val formIntent = Intent(this, RemoteSourceFormActivity::class.java)
                    // The form learns which type to configure only from this extra, which carries
                    // the type's value rather than the enum constant.
                    formIntent.putExtra(RemoteSourceFormActivity.EXTRA_TYPE, type.value)
                    startActivity(formIntent)
                }
                type.isProtocolMount -> {
                    Toast.makeText(this, R.string.remote_coming_soon, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(this, R.string.remote_cloud_coming_soon, Toast.LENGTH_SHORT).show()
                }
            }
        }
        recyclerView.adapter = Adapter(sections, onClick)

        // This runs after setContentView and after the adapter is set, because the callback path
        // calls setLoading, which looks up the RecyclerView.
        handleOAuthCallback(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means getIntent returns the redirect intent.
        // handleOAuthCallback then clears its data, so the same redirect is not handled twice.
        setIntent(intent)
        handleOAuthCallback(intent)
    }

    private fun startAliyunFlow() {
        // When the client is not configured, no authorize URL is built and only a toast is shown.
        if (!AliyunDriveClient.isConfigured) {
            Toast.makeText(this, R.string.remote_aliyun_not_configured, Toast.LENGTH_SHORT).show()
            return
        }
        CustomTabsIntent.Builder().build().launchUrl(
            this,
            Uri.parse(AliyunDriveClient.buildAuthorizeURL())
        )
    }

    private fun startBaiduFlow() {
        if (!BaiduDriveClient.isConfigured) {
            Toast.makeText(this, R.string.remote_baidu_not_configured, Toast.LENGTH_SHORT).show()
            return
        }
        CustomTabsIntent.Builder().build().launchUrl(
            this,
            Uri.parse(BaiduDriveClient.buildAuthorizeURL())
        )
    }

    /**
     * Handles the OAuth redirect back from the browser, both on first launch and when the activity
     * receives a new intent. Only the "vellaren" scheme is handled. Any other URI is left
     * untouched.
     */
    private fun handleOAuthCallback(rawIntent: Intent?) {
        // A null intent, or one with no data, returns at once. This is the normal case for a plain
        // launch from inside the app.
        val uri = rawIntent?.data ?: return
        if (uri.scheme != "vellaren") return
        // Consume the callback so it is not handled again
        rawIntent.data = null
        // Any other host is ignored, but its data has already been cleared above, so it is dropped
        // as well.
        when (uri.host) {
            "aliyun" -> handleAliyunCallback(uri)
            "baidu" -> handleBaiduCallback(uri)
        }
    }

    private fun handleAliyunCallback(uri: Uri) {
        lifecycleScope.launch {
            // If parsing fails, the code shows the error's message, or the fallback string when
            // the message is null. It then ends the coroutine before setLoading, so the list is
            // never disabled for a bad callback.
            val code = AliyunDriveClient.parseOAuthCallback(uri).getOrElse { err ->
                Toast.makeText(
                    this@AddRemoteSourceActivity,
                    err.message ?: getString(R.string.remote_aliyun_auth_failed),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // The list is disabled only while exchangeToken suspends, and it is enabled again
            // before either outcome is handled.
            setLoading(true)
            val result = AliyunDriveClient.exchangeToken(code)
            setLoading(false)
            // Exactly one of onSuccess and onFailure runs. On success, the tokens are turned into
            // a record and opened for browsing.
            result.onSuccess { tokens ->
                openCloudBrowse(AliyunDriveClient.makeRecord(tokens))
            }
            result.onFailure { err ->
                Toast.makeText(
                    this@AddRemoteSourceActivity,
                    err.message ?: getString(R.string.remote_aliyun_auth_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * This mirrors handleAliyunCallback step for step, using BaiduDriveClient and the Baidu
     * fallback strings.
     */
    private fun handleBaiduCallback(uri: Uri) {
        lifecycleScope.launch {
            val code = BaiduDriveClient.parseOAuthCallback(uri).getOrElse { err ->
                Toast.makeText(
                    this@AddRemoteSourceActivity,
                    err.message ?: getString(R.string.remote_baidu_auth_failed),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            setLoading(true)
            val result = BaiduDriveClient.exchangeToken(code)
            setLoading(false)
            result.onSuccess { tokens ->
                openCloudBrowse(BaiduDriveClient.makeRecord(tokens))
            }
            result.onFailure { err ->
                Toast.makeText(
                    this@AddRemoteSourceActivity,
                    err.message ?: getString(R.string.remote_baidu_auth_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        findViewById<RecyclerView>(R.id.recyclerView).isEnabled = !loading
    }

    /**
     * The record does not go into the extras directly. It is passed through
     * PendingRemoteSource.put together with the intent that RemoteBrowseActivity receives.
     */
    private fun openCloudBrowse(record: RemoteSourceRecord) {
        val browseIntent = Intent(this, RemoteBrowseActivity::class.java)
        PendingRemoteSource.put(browseIntent, record)
        startActivity(browseIntent)
    }

    private data class Section(val title: String, val types: List<RemoteSourceType>)

    private class Adapter(
        private val sections: List<Section>,
        private val onClick: (RemoteSourceType) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * A header row has a section title and a null type, and an item row has a type and a null
         * section. A null type is what marks a row as a header.
         */
        private data class Row(val section: String?, val type: RemoteSourceType?)

        /**
         * Rows are built once, when the adapter is created, and are never changed. For example,
         * sections with 3 and 2 types give 7 rows: a header, 3 items, a header, then 2 items.
         */
        private val rows = buildList {
            sections.forEach { section ->
                add(Row(section.title, null))
                section.types.forEach { add(Row(null, it)) }
            }
        }

        override fun getItemViewType(position: Int): Int =
            if (rows[position].type == null) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == VIEW_TYPE_HEADER) {
                HeaderHolder(inflater.inflate(R.layout.item_remote_source_header, parent, false))
            } else {
                ItemHolder(inflater.inflate(R.layout.item_remote_source_type, parent, false))
            }
        }

        /**
         * Only the very first row is told it is first, so that header gets less top padding.
         * orEmpty guards the nullable section field.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            when (holder) {
                is HeaderHolder -> holder.bind(row.section.orEmpty(), position == 0)
                is ItemHolder -> row.type?.let { holder.bind(it, onClick) }
            }
        }

        private class HeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
            fun bind(text: String, first: Boolean) {
                itemView.findViewById<android.widget.TextView>(R.id.headerTitle).apply {
                    this.text = text
                    // Later headers get 12dp of top padding to separate them from the items above.
                    // All values are in dp and are converted to pixels through UiUtil.dp.
                    val topDp = if (first) 4f else 12f
                    setPadding(
                        UiUtil.dp(context, 16f),
                        UiUtil.dp(context, topDp),
                        UiUtil.dp(context, 16f),
                        UiUtil.dp(context, 6f)
                    )
                }
            }
        }

        private class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {
            fun bind(type: RemoteSourceType, onClick: (RemoteSourceType) -> Unit) {
                itemView.findViewById<android.widget.ImageView>(R.id.icon)
                    .setImageResource(type.getListIconRes())
                itemView.findViewById<android.widget.TextView>(R.id.title).setText(
                    when (type) {
                        RemoteSourceType.WEBDAV -> R.string.remote_webdav
                        RemoteSourceType.SMB -> R.string.remote_smb
                        RemoteSourceType.OPDS -> R.string.remote_opds_komga
                        RemoteSourceType.ALIYUN -> R.string.remote_aliyun
                        RemoteSourceType.BAIDU -> R.string.remote_baidu
                    }
                )
                itemView.findViewById<android.widget.TextView>(R.id.subtitle).setText(
                    when (type) {
                        RemoteSourceType.WEBDAV -> R.string.remote_webdav_desc
                        RemoteSourceType.SMB -> R.string.remote_smb_desc
                        RemoteSourceType.OPDS -> R.string.remote_opds_desc
                        RemoteSourceType.ALIYUN -> R.string.remote_aliyun_desc
                        RemoteSourceType.BAIDU -> R.string.remote_baidu_desc
                    }
                )
                // The listener is set again on every bind, so a recycled holder reports the type
                // it currently shows.
                itemView.setOnClickListener { onClick(type) }
            }
        }

        companion object {
            /**
             * getItemViewType returns these values and onCreateViewHolder compares against them,
             * so the two must stay in step.
             */
            private const val VIEW_TYPE_HEADER = 0
            private const val VIEW_TYPE_ITEM = 1
        }
    }
}
