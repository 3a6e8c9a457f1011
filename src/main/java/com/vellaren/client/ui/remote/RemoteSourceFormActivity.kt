/*
 * Builds a form for adding a remote book source of one of three kinds: SMB, OPDS, or WebDAV as the
 * default. It tests the entered connection in a coroutine and, on success, hands the built record
 * to the browse screen. The kind is read once from the launching intent. It decides the title,
 * which input rows exist and which connect path runs. Rows are created in onCreate, so connect and
 * its helpers rely on onCreate having run first. The connect button is disabled on click, and each
 * connect path enables it again before showing a toast or opening the browse screen.
 */
package com.vellaren.client.ui.remote

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.vellaren.client.R
import com.vellaren.client.model.RemoteSourceRecord
import com.vellaren.client.model.RemoteSourceType
import com.vellaren.client.tool.ColorDefine
import com.vellaren.client.tool.OPDSClient
import com.vellaren.client.tool.RemoteShelfClient
import com.vellaren.client.tool.RemoteSourceDebugDefaults
import com.vellaren.client.tool.SMBClient
import com.vellaren.client.tool.WebDAVClient
import com.vellaren.client.ui.base.BaseActivity
import kotlinx.coroutines.launch

class RemoteSourceFormActivity : BaseActivity() {

    /**
     * Lazy, so the intent is read on first use rather than at construction. A missing extra, or
     * one that from() maps to null, falls back to WEBDAV.
     */
    private val sourceType by lazy {
        RemoteSourceType.from(intent.getStringExtra(EXTRA_TYPE)) ?: RemoteSourceType.WEBDAV
    }
    private lateinit var nameField: EditText
    /**
     * Only the rows for the current kind are created. serverField exists for OPDS and WebDAV, and
     * hostField and shareField exist only for SMB. The others stay null, which is why the connect
     * paths read them with safe calls and orEmpty.
     */
    private var serverField: EditText? = null
    private var hostField: EditText? = null
    private var shareField: EditText? = null
    private lateinit var userField: EditText
    private lateinit var passField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = when (sourceType) {
            RemoteSourceType.SMB -> getString(R.string.remote_form_smb_title)
            RemoteSourceType.OPDS -> getString(R.string.remote_form_opds_title)
            else -> getString(R.string.remote_form_webdav_title)
        }
        setContentView(R.layout.activity_remote_source_form)

        val fieldsLayout = findViewById<LinearLayout>(R.id.fieldsLayout)
        // Each addField call appends a row, so the order of these calls is the on-screen order:
        // title, address rows, user, password.
        nameField = addField(fieldsLayout, getString(R.string.remote_label_title), getString(R.string.remote_ph_sidebar_name))

        when (sourceType) {
            RemoteSourceType.SMB -> {
                hostField = addField(fieldsLayout, getString(R.string.remote_label_server), getString(R.string.remote_ph_host))
                shareField = addField(fieldsLayout, getString(R.string.remote_field_share), getString(R.string.remote_ph_share))
            }
            RemoteSourceType.OPDS -> {
                // URI keyboard, and the hint and text start-aligned through hintStart.
                serverField = addField(fieldsLayout, getString(R.string.remote_label_server), getString(R.string.remote_ph_opds_server), android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI, true)
            }
            else -> {
                serverField = addField(fieldsLayout, getString(R.string.remote_label_server), getString(R.string.remote_ph_server), android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI, true)
            }
        }
        userField = addField(fieldsLayout, getString(R.string.remote_label_username), getString(R.string.remote_ph_optional))
        passField = addField(fieldsLayout, getString(R.string.remote_label_password), getString(R.string.remote_ph_optional), android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // Must run after every row exists. Of the address rows it only fills serverField, so SMB
        // host and share stay empty.
        applyDebugDefaults()

        findViewById<TextView>(R.id.btnConnect).setOnClickListener { connect() }
    }

    private fun applyDebugDefaults() {
        // Returns early when no defaults exist for this kind, leaving all rows empty.
        val debug = RemoteSourceDebugDefaults.values(sourceType) ?: return
        nameField.setText(debug.name)
        serverField?.setText(debug.server)
        userField.setText(debug.username)
        passField.setText(debug.password)
    }

    private fun addField(parent: LinearLayout, label: String, hint: String, inputType: Int = android.text.InputType.TYPE_CLASS_TEXT, hintStart: Boolean = false): EditText {
        // Inflated with attachToRoot false so the row gets layout params from parent, then
        // attached explicitly by addView below.
        val row = LayoutInflater.from(this).inflate(R.layout.item_remote_form_field, parent, false)
        row.findViewById<TextView>(R.id.fieldLabel).text = label
        val input = row.findViewById<EditText>(R.id.fieldInput)
        setFieldHint(input, hint)
        input.inputType = inputType
        if (hintStart) {
            input.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
            input.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
        parent.addView(row)
        return input
    }

    private fun setFieldHint(field: EditText, hint: String) {
        val spannable = SpannableString(hint)
        // Converts 12sp to whole pixels for the current display. For example, a scaled density of
        // 2.0 gives 24 px, because AbsoluteSizeSpan with one argument takes pixels.
        val px12 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics).toInt()
        spannable.setSpan(AbsoluteSizeSpan(px12), 0, hint.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(ColorDefine.hex("#CCCCCC")), 0, hint.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        field.hint = spannable
    }

    private fun connect() {
        // Trimmed, so a name of only spaces counts as empty and stops here before the button is
        // disabled.
        val name = nameField.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.remote_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        val btn = findViewById<TextView>(R.id.btnConnect)
        // Blocks repeated taps while a connection test is running.
        btn.isEnabled = false
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a pending test
        // can be abandoned without re-enabling the button.
        lifecycleScope.launch {
            when (sourceType) {
                RemoteSourceType.SMB -> connectSMB(name, btn)
                RemoteSourceType.OPDS -> connectOPDS(name, btn)
                else -> connectWebDAV(name, btn)
            }
        }
    }

    private suspend fun connectWebDAV(name: String, btn: TextView) {
        val raw = serverField?.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            btn.isEnabled = true
            Toast.makeText(this, R.string.remote_url_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The parsed pair is split into the endpoint, stored as baseURL, and the root, stored as
        // path.
        val (endpoint, root) = WebDAVClient.parseWebDAVMount(raw, "")
        val source = RemoteSourceRecord(
            name = name,
            sourceType = RemoteSourceType.WEBDAV,
            baseURL = endpoint,
            path = root,
            username = userField.text.toString().trim().ifEmpty { null },
            password = passField.text.toString().ifEmpty { null }
        )
        val result = RemoteShelfClient.testConnection(source)
        btn.isEnabled = true
        // On success the browse screen opens with no share list. On failure the toast shows the
        // exception message, or the invalid URL text when the message is null.
        if (result.isSuccess) openBrowsePending(source, null)
        result.exceptionOrNull()?.let {
            Toast.makeText(this, it.message ?: getString(R.string.remote_invalid_url), Toast.LENGTH_LONG).show()
        }
    }

    private suspend fun connectOPDS(name: String, btn: TextView) {
        val raw = serverField?.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            btn.isEnabled = true
            Toast.makeText(this, R.string.remote_url_required, Toast.LENGTH_SHORT).show()
            return
        }
        // For OPDS only the catalog URL is normalized, and the path is fixed at "/".
        val catalog = OPDSClient.normalizeCatalogURL(raw)
        val source = RemoteSourceRecord(
            name = name,
            sourceType = RemoteSourceType.OPDS,
            baseURL = catalog,
            path = "/",
            username = userField.text.toString().trim().ifEmpty { null },
            password = passField.text.toString().ifEmpty { null }
        )
        val result = RemoteShelfClient.testConnection(source)
        btn.isEnabled = true
        if (result.isSuccess) openBrowsePending(source, null)
        result.exceptionOrNull()?.let {
            Toast.makeText(this, it.message ?: getString(R.string.remote_invalid_url), Toast.LENGTH_LONG).show()
        }
    }

    private suspend fun connectSMB(name: String, btn: TextView) {
        val rawHost = hostField?.text?.toString()?.trim().orEmpty()
        if (rawHost.isEmpty()) {
            btn.isEnabled = true
            Toast.makeText(this, R.string.remote_smb_required, Toast.LENGTH_SHORT).show()
            return
        }
        val share = shareField?.text?.toString()?.trim().orEmpty()
        // The typed share, or null when blank, is passed in, and the address may yield its own
        // share. A share found in the address wins over the share row.
        val (hostName, port, shareFromAddress) = SMBClient.parseAddress(rawHost, share.ifEmpty { null })
        // The port is appended only with a non-empty host. For example, host "nas" with port 445
        // becomes "nas:445", and port null leaves "nas".
        val host = if (hostName.isNotEmpty() && port != null) "$hostName:$port" else hostName
        val shareName = shareFromAddress ?: share.ifEmpty { null }
        // Parsing can leave the host empty even when the typed text was not.
        if (host.isEmpty()) {
            btn.isEnabled = true
            Toast.makeText(this, R.string.remote_invalid_url, Toast.LENGTH_SHORT).show()
            return
        }

        val baseSource = RemoteSourceRecord(
            name = name,
            sourceType = RemoteSourceType.SMB,
            host = host,
            share = shareName,
            path = "/",
            username = userField.text.toString().trim().ifEmpty { null },
            password = passField.text.toString().ifEmpty { null }
        )

        // With no share known, the shares are listed instead of testing a path. Only the first
        // element of each pair is forwarded to the browse screen.
        if (shareName.isNullOrEmpty()) {
            val sharesResult = SMBClient(baseSource).listShares()
            btn.isEnabled = true
            sharesResult.onSuccess { shares ->
                if (shares.isEmpty()) {
                    // An empty share list counts as a result, not an error, so nothing is opened.
                    Toast.makeText(this, R.string.remote_smb_no_share, Toast.LENGTH_SHORT).show()
                    return@onSuccess
                }
                openBrowsePending(baseSource, shares)
            }
            sharesResult.exceptionOrNull()?.let { initialErr ->
                // Listing shares failed: retry a plain connection test with the trimmed username
                val trimmedUser = baseSource.username?.trim().orEmpty()
                if (trimmedUser.isEmpty()) {
                    Toast.makeText(this, SMBClient.userMessage(initialErr, false, baseSource), Toast.LENGTH_LONG).show()
                    return
                }
                val auth = baseSource.copy(username = trimmedUser)
                // If this retry fails, the toast still describes the first listing error rather
                // than the retry's error.
                val authResult = RemoteShelfClient.testConnection(auth)
                if (authResult.isSuccess) {
                    openBrowsePending(auth, null)
                } else {
                    Toast.makeText(this, SMBClient.userMessage(initialErr, false, baseSource), Toast.LENGTH_LONG).show()
                }
            }
            // Ends the no-share branch so the direct test below runs only when a share name is
            // known.
            return
        }

        // With a share known, a single connection test decides whether browsing opens.
        val result = RemoteShelfClient.testConnection(baseSource)
        btn.isEnabled = true
        if (result.isSuccess) openBrowsePending(baseSource, null)
        result.exceptionOrNull()?.let {
            Toast.makeText(this, SMBClient.userMessage(it, false, baseSource), Toast.LENGTH_LONG).show()
        }
    }

    private fun openBrowsePending(source: RemoteSourceRecord, shares: List<Pair<String, String>>?) {
        val intent = Intent(this, RemoteBrowseActivity::class.java)
        // The record travels to RemoteBrowseActivity through PendingRemoteSource, not as an intent
        // extra.
        PendingRemoteSource.put(intent, source)
        // Share names are attached only by the SMB listing path. Every other caller passes null,
        // so the extra is absent.
        if (shares != null) {
            intent.putExtra(RemoteBrowseActivity.EXTRA_SHARE_NAMES, shares.map { it.first }.toTypedArray())
        }
        startActivity(intent)
    }

    companion object {
        /**
         * Intent extra key whose string value RemoteSourceType.from turns into the form kind.
         */
        const val EXTRA_TYPE = "sourceType"
        const val EXTRA_SOURCE_ID = "sourceId"
    }
}
