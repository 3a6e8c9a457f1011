/*
 * Builds the about screen, with a list of version, user agreement and privacy rows, plus an
 * account-deletion row inflated straight into its own card and a tip text added to another card.
 * Every row, whether in the list or not, is filled by bindRow, which sets title, detail and
 * divider and sends taps to onRowClick. Deletion goes through a confirm dialog, then a request
 * guarded by the deleting flag. The request's callback clears the flag and either wipes local
 * account data and returns to the library, or shows an error toast.
 */
package com.vellaren.client.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.BuildConfig
import com.vellaren.client.R
import com.vellaren.client.databinding.ActivityAboutUsBinding
import com.vellaren.client.databinding.ItemAboutRowBinding
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType
import com.vellaren.client.tool.AccountDeletionHelper
import com.vellaren.client.tool.AppDialog
import com.vellaren.client.tool.AppVersionChecker
import com.vellaren.client.tool.LegalDocumentOpener
import com.vellaren.client.ui.base.BaseActivity

/**
 * 关于我们：版本检查、用户协议、隐私政策、注销账号。
 */
class AboutUsActivity : BaseActivity() {

    private lateinit var binding: ActivityAboutUsBinding

    /** Set while a deletion request is pending, so a second confirm sends nothing. */
    private var deleting = false

    /**
     * DELETE_ACCOUNT never appears in rows; it is bound only once, in onCreate, outside the
     * adapter.
     */
    private enum class RowType { VERSION, USER_AGREEMENT, PRIVACY, DELETE_ACCOUNT }

    /** Rows of tableList; account deletion has its own card below. */
    private val rows = listOf(RowType.VERSION, RowType.USER_AGREEMENT, RowType.PRIVACY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutUsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(getString(R.string.settings_about))

        binding.tableList.layoutManager = LinearLayoutManager(this)
        binding.tableList.adapter = Adapter()

        // Passing true attaches the row to privacyCard at once, so nothing else adds it; it is the
        // card's only row, hence no divider.
        val deleteRow = ItemAboutRowBinding.inflate(layoutInflater, binding.privacyCard, true)
        bindRow(deleteRow, RowType.DELETE_ACCOUNT, hideLine = true)

        val tip = TextView(this).apply {
            setText(R.string.about_delete_account_tip)
            setTextColor(ContextCompat.getColor(this@AboutUsActivity, R.color.text_secondary))
            textSize = 12f
            // Converts 16dp to pixels, e.g. density 2.0 gives 32px left and right and 16px top and
            // bottom.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        binding.tipsCard.addView(tip)
    }

    private fun bindRow(row: ItemAboutRowBinding, type: RowType, hideLine: Boolean) {
        row.title.setText(
            when (type) {
                RowType.VERSION -> R.string.about_version
                RowType.USER_AGREEMENT -> R.string.about_user_agreement
                RowType.PRIVACY -> R.string.privacy_policy
                RowType.DELETE_ACCOUNT -> R.string.about_delete_account
            }
        )
        // Only the version row has a detail text.
        if (type == RowType.VERSION) {
            row.detail.text = BuildConfig.VERSION_NAME
            row.detail.visibility = View.VISIBLE
        } else {
            // Resetting here matters because a recycled holder last bound to VERSION would
            // otherwise keep showing the version name.
            row.detail.text = ""
            row.detail.visibility = View.GONE
        }
        // Only the last row of a group drops its divider.
        row.line.visibility = if (hideLine) View.GONE else View.VISIBLE
        row.root.setOnClickListener { onRowClick(type) }
    }

    private fun onRowClick(type: RowType) {
        when (type) {
            RowType.VERSION -> AppVersionChecker.checkVersionFromAbout(this)
            RowType.USER_AGREEMENT -> startActivity(Intent(this, UserAgreementActivity::class.java))
            RowType.PRIVACY -> LegalDocumentOpener.openPrivacy(this)
            RowType.DELETE_ACCOUNT -> confirmDeleteAccount()
        }
    }

    private fun confirmDeleteAccount() {
        // deleteAccount is handed over as the dialog's confirm action, so dismissing the dialog
        // sends no request.
        AppDialog.confirm(this, getString(R.string.about_delete_account_confirm)) {
            deleteAccount()
        }
    }

    private fun deleteAccount() {
        // A second confirm while a request is in flight returns here; the flag is cleared only
        // inside the response callback.
        if (deleting) return
        deleting = true
        CartoonRequest.deleteConsumer { response ->
            deleting = false
            // Any response type other than API_SUCCESS keeps all local data and only shows a
            // toast.
            if (response.responseType == ResponseType.API_SUCCESS) {
                // Local data goes only once the server has removed the account.
                AccountDeletionHelper.clearLocalAccountData(this)
                AccountDeletionHelper.returnToLibrary(this)
            } else {
                // An empty server message falls back to the generic network failure text.
                Toast.makeText(
                    this,
                    response.errorMsg.ifEmpty { getString(R.string.network_request_failed) },
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {

        inner class Holder(val row: ItemAboutRowBinding) : RecyclerView.ViewHolder(row.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemAboutRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            /**
             * With three rows, positions 0 and 1 show a divider and position 2, the last index,
             * hides it.
             */
            bindRow(holder.row, rows[position], hideLine = position == rows.lastIndex)
        }

        override fun getItemCount(): Int = rows.size
    }
}
