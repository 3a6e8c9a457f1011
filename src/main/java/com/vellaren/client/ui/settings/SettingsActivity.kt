/*
 * Shows the settings screen: a member card with expiry and account number, two reading-time stats,
 * a draggable customer-service ball and a list of setting rows that open other screens or clear
 * the reader cache. Member info and the row list both read the shared
 * ConsumerInfoManager.consumerInfo, so each refresh of member info ends by re-notifying the
 * adapter. onResume redraws stats and member info and, when a session token exists, fetches fresh
 * consumer info and redraws again in the callback. The adapter rebuilds the row list on every
 * count and bind call, so a changed bindAccount adds or drops the share row on the next notify.
 */
package com.vellaren.client.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellaren.client.R
import com.vellaren.client.manager.ComicReaderCache
import com.vellaren.client.manager.ComicReadingTimeStore
import com.vellaren.client.network.ApiSession
import com.vellaren.client.tool.AppDialog
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.tool.CustomerServiceOpener
import com.vellaren.client.tool.DraggableCircleView
import com.vellaren.client.ui.base.BaseActivity
import com.vellaren.client.ui.main.AboutUsActivity
import com.vellaren.client.ui.main.BeginnerGuideActivity
import com.vellaren.client.ui.main.FAQActivity
import com.vellaren.client.ui.main.FeedbackActivity

//设置
class SettingsActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Passed to MemberCardGradientDrawable as the gradient's end location, given as a fraction
     * rather than in pixels.
     */
    private val memberCardGradientEndLocation = 0.35f

    /**
     * Declaration order is not row order; buildRows fixes the order, which puts FEEDBACK last even
     * though it is declared before ABOUT.
     */
    private enum class RowType {
        READER, CLEAR, GUIDE, SHARE, ABOUT, FAQ, FEEDBACK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Runs right after setContentView because it needs the inflated memberCard view.
        applyMemberCardBackground()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter()

        // These two also run in onResume; calling them here fills the screen before the first
        // resume.
        updateReadStats()
        updateMemberInfo()

        val openMemberBenefits = {
            startActivity(Intent(this, MemberBenefitsActivity::class.java))
        }
        findViewById<View>(R.id.memberCard).setOnClickListener { openMemberBenefits() }
        findViewById<View>(R.id.memberBenefitBtn).setOnClickListener { openMemberBenefits() }

        setupCustomerServiceBall()
    }

    private fun setupCustomerServiceBall() {
        val ball = findViewById<DraggableCircleView>(R.id.customerServiceBall)
        ball.onTap = { openCustomerService() }
        // The listener removes itself on its first callback, so restorePositionIfNeeded runs once,
        // after the ball has been laid out, and not on every later layout pass.
        ball.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ball.viewTreeObserver.removeOnGlobalLayoutListener(this)
                ball.restorePositionIfNeeded()
            }
        })
    }

    private fun openCustomerService() {
        CustomerServiceOpener.open(this)
    }

    override fun onResume() {
        super.onResume()
        updateReadStats()
        updateMemberInfo()
        // With no token there is nothing to fetch, so the list is only re-notified from the cached
        // consumer info.
        if (ApiSession.token.isNotEmpty()) {
            // The callback redraws the card and list once the fetched consumer info has replaced
            // the cached copy.
            ConsumerInfoManager.fetchConsumerInfo(this) { updateMemberInfo() }
        } else {
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Rows are always READER, CLEAR, GUIDE first, so CLEAR is always at index 1; SHARE is inserted
     * only when bindAccount is null or blank. Example: bindAccount " " trims to empty, giving 7
     * rows; bindAccount "abc" gives 6 with ABOUT at index 3.
     */
    private fun buildRows(): List<RowType> {
        val rows = mutableListOf(RowType.READER, RowType.CLEAR, RowType.GUIDE)
        val info = ConsumerInfoManager.consumerInfo
        if (info?.bindAccount?.trim().orEmpty().isEmpty()) rows.add(RowType.SHARE)
        rows.add(RowType.ABOUT)
        rows.add(RowType.FAQ)
        rows.add(RowType.FEEDBACK)
        return rows
    }

    private fun updateMemberInfo() {
        val info = ConsumerInfoManager.consumerInfo
        // With no consumer info yet, the safe call sets the expiry text to null, which leaves the
        // label empty.
        findViewById<TextView>(R.id.memberExpire).text = info?.memberExpireText(this)

        val accountNumLabel = findViewById<TextView>(R.id.accountNum)
        val accountCopyBtn = findViewById<TextView>(R.id.accountCopyBtn)
        // Null info, null accountNum and a blank value all trim to an empty string and take the
        // hidden branch.
        val accountNum = info?.accountNum?.trim().orEmpty()
        if (accountNum.isNotEmpty()) {
            accountNumLabel.visibility = View.VISIBLE
            accountCopyBtn.visibility = View.VISIBLE
            accountNumLabel.text = getString(R.string.account_num_format, accountNum)
            // The listener captures this call's trimmed value; each refresh sets a new listener,
            // so a copy always uses the latest number.
            accountCopyBtn.setOnClickListener { copyAccountNum(accountNum) }
        } else {
            accountNumLabel.visibility = View.GONE
            accountCopyBtn.visibility = View.GONE
            // Text is cleared as well as hidden so an old number is not shown if the label is made
            // visible again elsewhere.
            accountNumLabel.text = ""
        }

        // buildRows reads the same consumer info, so the list must be re-bound whenever member
        // info changes.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun copyAccountNum(accountNum: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("account", accountNum))
        Toast.makeText(this, R.string.account_num_copied, Toast.LENGTH_SHORT).show()
    }

    private fun applyMemberCardBackground() {
        // Converts 16 dp to pixels with the screen density; for example a density of 2.75 gives a
        // 44 px radius.
        val cornerRadiusPx = 16 * resources.displayMetrics.density
        val card = findViewById<View>(R.id.memberCard)
        card.background = MemberCardGradientDrawable(cornerRadiusPx, memberCardGradientEndLocation)
    }

    private fun updateReadStats() {
        val statusColor = Color.parseColor("#3DDBCF")
        findViewById<TextView>(R.id.todayStatsValue).text =
            ComicReadingTimeStore.formattedText(
                this,
                ComicReadingTimeStore.todaySeconds(this),
                statusColor,
                Color.WHITE
            )

        // Uses the formattedText overload with no seconds argument, unlike the today value above.
        findViewById<TextView>(R.id.readStatsValue).text =
            ComicReadingTimeStore.formattedText(
                this,
                statusColor,
                Color.WHITE
            )
    }

    private fun confirmClear() {
        // The size is read when the dialog is built, so the message shows the cache size before
        // clearing.
        val message = getString(R.string.clear_cache_confirm_message, ComicReaderCache.formattedSizeMB())
        AppDialog.confirm(this, message) {
            ComicReaderCache.clearAll()
            // Index 1 is always the CLEAR row (see buildRows), so only that row re-binds and shows
            // the new size.
            recyclerView.adapter?.notifyItemChanged(1)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            private val icon: ImageView = v.findViewById(R.id.icon)
            private val title: TextView = v.findViewById(R.id.title)
            private val detail: TextView = v.findViewById(R.id.detail)
            private val divider: View = v.findViewById(R.id.divider)

            /**
             * Holders are recycled, so icon tint, detail visibility, divider and click listener
             * are reset before each type sets its own.
             */
            fun bind(type: RowType, hideLine: Boolean) {
                icon.imageTintList = null
                detail.visibility = View.GONE
                divider.visibility = if (hideLine) View.GONE else View.VISIBLE
                itemView.setOnClickListener(null)

                when (type) {
                    RowType.READER -> {
                        icon.setImageResource(R.drawable.setting_sz)
                        title.setText(R.string.settings_reader)
                        itemView.setOnClickListener {
                            startActivity(
                                Intent(
                                    this@SettingsActivity,
                                    ReaderSettingsActivity::class.java
                                )
                            )
                        }
                    }

                    RowType.CLEAR -> {
                        icon.setImageResource(R.drawable.setting_hc)
                        title.setText(R.string.settings_clear_cache)
                        detail.text = ComicReaderCache.formattedSizeMB()
                        detail.visibility = View.VISIBLE
                        itemView.setOnClickListener { confirmClear() }
                    }

                    RowType.GUIDE -> {
                        icon.setImageResource(R.drawable.setting_yd)
                        title.setText(R.string.settings_guide)
                        itemView.setOnClickListener {
                            startActivity(
                                Intent(
                                    this@SettingsActivity,
                                    BeginnerGuideActivity::class.java
                                )
                            )
                        }
                    }

                    RowType.SHARE -> {
                        icon.setImageResource(R.drawable.setting_gx)
                        title.setText(R.string.settings_share_account)
                        itemView.setOnClickListener {
                            startActivity(Intent(this@SettingsActivity, ShareAccountActivity::class.java))
                        }
                    }

                    RowType.FEEDBACK -> {
                        icon.setImageResource(R.drawable.setting_feedback)
                        title.setText(R.string.settings_feedback)
                        itemView.setOnClickListener {
                            startActivity(
                                Intent(this@SettingsActivity, FeedbackActivity::class.java)
                            )
                        }
                    }

                    RowType.ABOUT -> {
                        icon.setImageResource(R.drawable.setting_gy)
                        title.setText(R.string.settings_about)
                        itemView.setOnClickListener {
                            startActivity(Intent(this@SettingsActivity, AboutUsActivity::class.java))
                        }
                    }

                    RowType.FAQ -> {
                        icon.setImageResource(R.drawable.setting_question)
                        title.setText(R.string.settings_faq)
                        itemView.setOnClickListener {
                            startActivity(Intent(this@SettingsActivity, FAQActivity::class.java))
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_settings_row, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The list is rebuilt for each bind; this matches getItemCount only while consumer
            // info is unchanged between notifies.
            val rows = buildRows()
            // Only the last row drops its divider; with 7 rows that is position 6.
            holder.bind(rows[position], hideLine = position == rows.lastIndex)
        }

        override fun getItemCount(): Int = buildRows().size
    }
}
