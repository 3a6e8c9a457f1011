/*
 * Shows the member benefits screen: a fixed benefits table built from `benefits`, plan cards built
 * from the list fetched by `CartoonRequest.getPayVipList`, and the current member expiry and
 * account number from `ConsumerInfoManager`. Tapping a card changes `selectedPlanIndex`, and
 * `updatePlanSelection` then redraws every card and the bottom price. The open button asks for a
 * payment method and creates an order through `CartoonRequest.createVIPPayOrder`. It then hands
 * the order to `WeChatPayManager` or `AlipayPayManager`. Results come back through listeners set
 * in `onResume` and cleared in `onDestroy`, and `awaitingPayResult` gates them so only a launched
 * payment produces a result message.
 */
package com.vellaren.client.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.vellaren.client.R
import com.vellaren.client.model.PayVipModel
import com.vellaren.client.model.VipPayOrderModel
import com.vellaren.client.network.ApiSession
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType
import com.vellaren.client.tool.AlipayPayManager
import com.vellaren.client.tool.ConsumerInfoManager
import com.vellaren.client.tool.LegalDocumentOpener
import com.vellaren.client.tool.UiUtil
import com.vellaren.client.tool.setTextSizeW
import com.vellaren.client.tool.WeChatPayManager
import com.vellaren.client.ui.base.BaseActivity

/** 会员权益：套餐选购与微信/支付宝支付 */
class MemberBenefitsActivity : BaseActivity() {

    /** true 表示已拉起支付，等待支付结果回调 */
    private var awaitingPayResult = false

    /**
     * Holds at most one loading dialog, because `showPayLoading` dismisses the current one before
     * it creates another.
     */
    private var payLoadingDialog: AlertDialog? = null
    /**
     * Stays empty until the plan list request succeeds, and `applyPayVipList` replaces it as a
     * whole; any index into it must be checked against its size.
     */
    private var plans: List<PayVipModel> = emptyList()
    /**
     * Can be 0 while `plans` is empty, so `onOpenBtnClick` and `updatePlanSelection` both compare
     * it with `plans.size` before they index.
     */
    private var selectedPlanIndex = 0

    /**
     * Assigned in `onCreate` before `fetchPayVipList` starts, so the network callback that fills
     * `planRow` always finds these views set.
     */
    private lateinit var planRow: LinearLayout
    private lateinit var noticeText: TextView
    private lateinit var bottomPrice: TextView
    private lateinit var openBtn: TextView

    /**
     * These two lists run in parallel with `plans`: entry i is the card and price view of plan i.
     * `updatePlanSelection` indexes `planPrices` by card index, so both lists must be rebuilt
     * together.
     */
    private var planCards: List<FrameLayout> = emptyList()
    private var planPrices: List<TextView> = emptyList()

    /**
     * One table row: `titleRes` fills the left column and `freeRes` the free column. When
     * `memberCheck` is set, the member column shows an icon instead of text.
     */
    private data class BenefitRow(
        @StringRes val titleRes: Int,
        @StringRes val freeRes: Int,
        val memberCheck: Boolean = false,
    )

    /**
     * List order is row order, and the index parity of each entry picks its alternating background
     * in `buildBenefitTable`.
     */
    private val benefits = listOf(
        BenefitRow(R.string.vip_benefit_shelf, R.string.vip_unlimited),
        BenefitRow(R.string.vip_benefit_remote, R.string.vip_unlimited),
        BenefitRow(R.string.vip_benefit_protocol, R.string.vip_unlimited),
        BenefitRow(R.string.vip_benefit_cloud, R.string.vip_unlimited),
        BenefitRow(R.string.vip_benefit_reading, R.string.vip_free_limit),
        BenefitRow(R.string.vip_benefit_reader_mode, R.string.vip_free_limit),
        BenefitRow(R.string.vip_benefit_webtoon, R.string.vip_free_limit),
        BenefitRow(R.string.vip_benefit_pan, R.string.vip_free_limit),
        BenefitRow(R.string.vip_benefit_share, R.string.vip_dash, memberCheck = true),
    )

    /** 权益表：权益|免费|会员 */
    private val vipTableFontSizeSp = 13f
    /**
     * Used in dp for two things: the inset of the `memberColumnBorder` overlay and the end padding
     * of member cells, so that member text stays inside that border.
     */
    private val vipTableOuterBorderStrokeDp = 6f

    /** 会员卡片渐变终点 */
    private val memberCardGradientEndLocation = 0.35f

    /**
     * Views are looked up and the static table is built before the asynchronous plan request
     * starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_benefits)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Needs the inflated layout, because it looks up `memberCard` by id.
        applyMemberCardBackground()

        planRow = findViewById(R.id.planRow)
        noticeText = findViewById(R.id.noticeText)
        bottomPrice = findViewById(R.id.bottomPrice)
        openBtn = findViewById(R.id.openBtn)
        openBtn.setOnClickListener { onOpenBtnClick() }

        findViewById<TextView>(R.id.vipServiceLink).setOnClickListener {
            LegalDocumentOpener.openVipService(this)
        }

        // The table is static and is built once. `updateMemberInfo` shows cached data at once, and
        // the plan cards appear only when `fetchPayVipList` answers.
        buildBenefitTable()
        updateMemberInfo()
        fetchPayVipList()
    }

    override fun onResume() {
        super.onResume()
        // One handler serves both payment managers. It always closes the loading dialog, then
        // defers to `handlePayResult`, which ignores the result unless a payment was launched.
        val handler: (Boolean, String?) -> Unit = { success, message ->
            dismissPayLoading()
            handlePayResult(success, message)
        }
        // Set again on every resume, so the listeners point at this instance after the user
        // returns from the payment app. They are cleared only in `onDestroy`, so results that
        // arrive while paused still reach this screen.
        WeChatPayManager.setPayResultListener(handler)
        AlipayPayManager.setPayResultListener(handler)

        // Shows the cached info first, then asks the server for fresh info only when a token is
        // present, and redraws when that request completes.
        updateMemberInfo()
        if (ApiSession.token.isNotEmpty()) {
            ConsumerInfoManager.fetchConsumerInfo(this) { updateMemberInfo() }
        }
    }

    /**
     * Only calls super; the pay listeners and the loading dialog are left as they are.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing the flag first makes `handlePayResult` drop any late callback. Nulling both
        // listeners stops the managers from calling into a destroyed activity.
        awaitingPayResult = false
        WeChatPayManager.setPayResultListener(null)
        AlipayPayManager.setPayResultListener(null)
        dismissPayLoading()
        super.onDestroy()
    }

    private fun onOpenBtnClick() {
        // Covers a list that is empty or not yet loaded: with no plans, index 0 is already out of
        // range.
        if (selectedPlanIndex >= plans.size) {
            Toast.makeText(this, R.string.vip_purchase_no_plan, Toast.LENGTH_SHORT).show()
            return
        }
        val plan = plans[selectedPlanIndex]
        // A plan with an empty `projectid` cannot be ordered, so the flow stops before the method
        // dialog appears.
        if (plan.projectid.isEmpty()) {
            Toast.makeText(this, R.string.vip_purchase_no_product, Toast.LENGTH_SHORT).show()
            return
        }
        MaterialAlertDialogBuilder(this, R.style.Theme_Vellaren_Dialog)
            .setTitle(R.string.vip_pay_method_title)
            .setItems(
                arrayOf(
                    getString(R.string.vip_pay_wechat),
                    getString(R.string.vip_pay_alipay)
                ),
            ) { _, which ->
                startPay(
                    payWay = if (which == 0) 1 else 2,
                    projectid = plan.projectid,
                )
            }
            .show()
    }

    private fun startPay(payWay: Int, projectid: String) {
        // Disabling the button and showing the dialog blocks a second order while this one is
        // pending. Both are restored at the start of the callback, whatever the outcome.
        openBtn.isEnabled = false
        showPayLoading()
        CartoonRequest.createVIPPayOrder(payWay, projectid) { response ->
            dismissPayLoading()
            openBtn.isEnabled = true
            // On failure the server's `errorMsg` is shown, or the generic network string when it
            // is empty, and no launcher is called.
            if (response.responseType != ResponseType.API_SUCCESS) {
                Toast.makeText(
                    this,
                    response.errorMsg.ifEmpty { getString(R.string.network_request_failed) },
                    Toast.LENGTH_SHORT,
                ).show()
                return@createVIPPayOrder
            }
            // The order is parsed only after a successful response. payWay 1 opens WeChat and 2
            // opens Alipay; the click handler passes no other values.
            val order = VipPayOrderModel.fromJson(response.json)
            when (payWay) {
                1 -> launchWeChatPay(order)
                2 -> launchAlipay(order)
            }
        }
    }

    /**
     * Only `Launched` sets `awaitingPayResult` and shows the loading dialog again, which then
     * stays until the result handler closes it. Every other outcome shows a message and leaves the
     * flag false, so a later stray callback is ignored.
     */
    private fun launchWeChatPay(order: VipPayOrderModel) {
        when (WeChatPayManager.pay(this, order)) {
            WeChatPayManager.PayLaunchResult.Launched -> {
                awaitingPayResult = true
                showPayLoading()
            }
            WeChatPayManager.PayLaunchResult.NotConfigured ->
                Toast.makeText(this, R.string.vip_wechat_not_configured, Toast.LENGTH_SHORT).show()
            WeChatPayManager.PayLaunchResult.NotInstalled ->
                Toast.makeText(this, R.string.vip_wechat_not_installed, Toast.LENGTH_SHORT).show()
            WeChatPayManager.PayLaunchResult.InvalidOrder ->
                Toast.makeText(this, R.string.vip_pay_order_invalid, Toast.LENGTH_SHORT).show()
            WeChatPayManager.PayLaunchResult.Failed ->
                Toast.makeText(this, R.string.network_request_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same contract as `launchWeChatPay`; this manager reports only three outcomes.
     */
    private fun launchAlipay(order: VipPayOrderModel) {
        when (AlipayPayManager.pay(this, order)) {
            AlipayPayManager.PayLaunchResult.Launched -> {
                awaitingPayResult = true
                showPayLoading()
            }
            AlipayPayManager.PayLaunchResult.NotInstalled ->
                Toast.makeText(this, R.string.vip_alipay_not_installed, Toast.LENGTH_SHORT).show()
            AlipayPayManager.PayLaunchResult.InvalidOrder ->
                Toast.makeText(this, R.string.vip_pay_order_invalid, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reached only through the listeners set in `onResume`. Clearing the flag before acting means
     * a duplicate callback for the same payment is dropped without a second message. Known marker
     * messages choose a localized text, any other non-empty message is shown as is, and a null or
     * empty message falls back to the generic failure text.
     */
    private fun handlePayResult(success: Boolean, message: String?) {
        if (!awaitingPayResult) return
        awaitingPayResult = false
        if (success) {
            Toast.makeText(this, R.string.vip_purchase_success, Toast.LENGTH_SHORT).show()
            // After success the consumer info is fetched again, so the expiry shown on the member
            // card reflects the purchase.
            ConsumerInfoManager.fetchConsumerInfo(this) { updateMemberInfo() }
        } else if (message == "__pay_cancelled__") {
            Toast.makeText(this, R.string.vip_purchase_cancelled, Toast.LENGTH_SHORT).show()
        } else if (message == "__pay_failed__") {
            Toast.makeText(this, R.string.vip_wechat_pay_failed, Toast.LENGTH_SHORT).show()
        } else if (!message.isNullOrEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.vip_purchase_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cannot be cancelled by the user. `startPay` closes it in its callback and launch success
     * shows it again, and each show first dismisses any dialog still open, so dialogs never stack.
     */
    private fun showPayLoading() {
        dismissPayLoading()
        payLoadingDialog = MaterialAlertDialogBuilder(this, R.style.Theme_Vellaren_Dialog)
            .setMessage(R.string.vip_purchase_processing)
            .setCancelable(false)
            .create()
            .also { it.show() }
    }

    private fun dismissPayLoading() {
        payLoadingDialog?.dismiss()
        payLoadingDialog = null
    }

    /**
     * Reads only the cached consumer info and can be called any number of times. Each call resets
     * the views and rebinds the copy click to the current number.
     */
    private fun updateMemberInfo() {
        val info = ConsumerInfoManager.consumerInfo
        findViewById<TextView>(R.id.memberExpire).text = info.memberExpireText(this)

        val accountNumView = findViewById<TextView>(R.id.accountNum)
        val copyBtn = findViewById<TextView>(R.id.accountCopyBtn)
        // Trimmed before use, so a blank number counts as missing and hides both the number and
        // the copy button.
        val num = info.accountNum.trim()
        if (num.isEmpty()) {
            accountNumView.visibility = View.GONE
            copyBtn.visibility = View.GONE
            accountNumView.text = ""
        } else {
            accountNumView.visibility = View.VISIBLE
            copyBtn.visibility = View.VISIBLE
            accountNumView.text = getString(R.string.account_num_format, num)
            // The listener captures this call's `num`, so a later `updateMemberInfo` must rebind
            // it to copy a changed number.
            copyBtn.setOnClickListener { copyAccountNum(num) }
        }
    }

    private fun copyAccountNum(num: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the trimmed number as plain text, not the formatted label shown on screen.
        cm.setPrimaryClip(ClipData.newPlainText("account", num))
        Toast.makeText(this, R.string.account_num_copied, Toast.LENGTH_SHORT).show()
    }

    /** 会员卡片渐变背景 */
    private fun applyMemberCardBackground() {
        // 16dp converted to pixels by screen density; for example, density 3 gives a corner radius
        // of 48px.
        val cornerRadiusPx = 16f * resources.displayMetrics.density
        findViewById<View>(R.id.memberCard).background = MemberCardGradientDrawable(
            cornerRadiusPx,
            memberCardGradientEndLocation,
        )
    }

    /**
     * On failure with an empty `errorMsg`, nothing is shown and the previous `plans` and cards
     * stay as they are.
     */
    private fun fetchPayVipList() {
        CartoonRequest.getPayVipList { response ->
            if (response.responseType != ResponseType.API_SUCCESS) {
                if (response.errorMsg.isNotEmpty()) {
                    Toast.makeText(this, response.errorMsg, Toast.LENGTH_SHORT).show()
                }
                return@getPayVipList
            }
            applyPayVipList(PayVipModel.listFromJson(response.json))
        }
    }

    /**
     * Clears the old cards and the parallel lists before rebuilding, so a repeated response does
     * not add duplicate cards.
     */
    private fun applyPayVipList(list: List<PayVipModel>) {
        plans = list
        planRow.removeAllViews()
        planCards = emptyList()
        planPrices = emptyList()

        // With no plans, the price and notice are blanked, and a later button tap shows the
        // no-plan message.
        if (plans.isEmpty()) {
            bottomPrice.text = ""
            noticeText.text = ""
            noticeText.visibility = View.GONE
            return
        }

        noticeText.visibility = View.VISIBLE

        // Picks the first plan with `defaultSelect == 1`, falling back to 0 when `indexOfFirst`
        // returns -1. For example, flags [0, 1, 1] select index 1.
        val defaultIndex = plans.indexOfFirst { it.defaultSelect == 1 }
        selectedPlanIndex = if (defaultIndex >= 0) defaultIndex else 0

        // Must come before `updatePlanSelection`, because that method styles the cards stored in
        // `planCards`.
        buildPlanCards()
        updatePlanSelection()
    }

    private fun buildPlanCards() {
        val ctx = this
        val cards = mutableListOf<FrameLayout>()
        val prices = mutableListOf<TextView>()

        plans.forEachIndexed { idx, plan ->
            val card = FrameLayout(ctx).apply {
                // Width 0 with weight 1 makes every card take an equal share of the row. Every
                // card except the first gets a 10dp start margin to make the gap.
                val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                if (idx > 0) lp.marginStart = UiUtil.dp(ctx, 10f)
                layoutParams = lp
                // Clicking only moves the index and restyles the cards; the cards themselves are
                // not rebuilt.
                setOnClickListener {
                    selectedPlanIndex = idx
                    updatePlanSelection()
                }
            }

            val centerCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                layoutParams = lp
            }

            centerCol.addView(TextView(ctx).apply {
                text = plan.projectName
                setTextColor(Color.parseColor("#222222"))
                setTextSizeW(14f)
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                maxLines = 1
            })

            val priceView = TextView(ctx).apply {
                // Uses the same "¥ " prefix format as the bottom price that `updatePlanSelection`
                // sets.
                text = "¥ ${plan.priceText}"
                setTextColor(Color.parseColor("#999999"))
                setTextSizeW(12f)
                gravity = Gravity.CENTER
            }
            val priceLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = UiUtil.dp(ctx, 4f) }
            centerCol.addView(priceView, priceLp)
            card.addView(centerCol)

            // The badge is added only when `flagDesc` is non-empty. It overlays the card's top-end
            // corner at a fixed 18dp height.
            if (plan.flagDesc.isNotEmpty()) {
                val flagMark = UiUtil.px(ctx, 12f)
                card.addView(TextView(ctx).apply {
                    text = plan.flagDesc
                    setTextColor(Color.WHITE)
                    setTextSizeW(10f)
                    gravity = Gravity.CENTER
                    setPadding(UiUtil.dp(ctx, 8f), 0, UiUtil.dp(ctx, 8f), 0)
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#7B6CF6"))
                        // `GradientDrawable` takes x,y radius pairs in the order top-left,
                        // top-right, bottom-right, bottom-left, so this rounds only the top-right
                        // and bottom-left corners.
                        cornerRadii = floatArrayOf(
                            0f, 0f, flagMark, flagMark,
                            0f, 0f, flagMark, flagMark,
                        )
                    }
                }, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    UiUtil.dp(ctx, 18f),
                    Gravity.END or Gravity.TOP,
                ))
            }

            planRow.addView(card)
            cards += card
            prices += priceView
        }

        // Assigned after the loop, so both lists hold every card in the same order as `plans`.
        planCards = cards
        planPrices = prices
    }

    private fun updatePlanSelection() {
        if (selectedPlanIndex >= plans.size) return
        val plan = plans[selectedPlanIndex]
        bottomPrice.text = "¥ ${plan.priceText}"
        noticeText.text = plan.desc
        // The notice line is hidden whenever the selected plan has an empty `desc`.
        noticeText.visibility = if (plan.desc.isEmpty()) View.GONE else View.VISIBLE

        // Every card is restyled on each call, not just the old and new selection, so only one
        // card ever looks selected.
        planCards.forEachIndexed { idx, card ->
            val isSelected = idx == selectedPlanIndex
            card.background = planCardBg(isSelected)
            planPrices[idx].setTextColor(
                Color.parseColor(if (isSelected) "#7B6CF6" else "#999999")
            )
        }
    }

    /**
     * Returns a new drawable on every call, so no two cards share a mutable background. The
     * selected card gets a 2dp stroke and the others get 1dp.
     */
    private fun planCardBg(selected: Boolean): GradientDrawable {
        val ctx = this
        return GradientDrawable().apply {
            setColor(Color.parseColor(if (selected) "#F0EEFF" else "#F2F3F5"))
            cornerRadius = UiUtil.px(ctx, 12f)
            setStroke(
                UiUtil.dp(ctx, if (selected) 2f else 1f),
                Color.parseColor(if (selected) "#7B6CF6" else "#E8E8E8"),
            )
        }
    }

    /** 构建权益表，并按表格尺寸摆放会员列描边 */
    private fun buildBenefitTable() {
        val tableWrap = findViewById<FrameLayout>(R.id.benefitTableWrap)
        val table = findViewById<android.widget.LinearLayout>(R.id.benefitTable)
        val memberBorder = findViewById<View>(R.id.memberColumnBorder)

        // The header is added first, then one row per `benefits` entry in list order.
        table.addView(makeTableHeader())

        benefits.forEachIndexed { index, row ->
            val alt = index % 2 == 1
            table.addView(makeBenefitRow(row, alt))
        }

        // Posted so that it runs after layout, when `table.width` and `height` are measured; read
        // directly in `onCreate`, both would be 0.
        tableWrap.post {
            val strokeW = UiUtil.dp(this, vipTableOuterBorderStrokeDp)
            // For example, a 1000x600px table with a stroke of 18px gives a 240x564px border,
            // inset 18px from the top and end.
            val memberWidth = (table.width * 0.24f).toInt()
            // `coerceAtLeast(0)` keeps the height non-negative when the table is shorter than two
            // stroke widths.
            val memberHeight = (table.height - strokeW * 2).coerceAtLeast(0)
            memberBorder.layoutParams = FrameLayout.LayoutParams(memberWidth, memberHeight).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = strokeW
                marginEnd = strokeW
            }
        }
    }

    /** 表头：权益名称 | 免费 | 会员 */
    private fun makeTableHeader(): android.widget.LinearLayout {
        val ctx = this
        return android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // The header has a 40dp minimum height; body rows use 46dp.
            minimumHeight = UiUtil.dp(ctx, 40f)
            addView(makeTitleCell(getString(R.string.vip_table_benefit), vipTableFontSizeSp, "#CCCCCC", bold = true))
            addView(makeValueCell(getString(R.string.vip_table_free), isMember = false, isHeader = true))
            addView(makeValueCell(getString(R.string.vip_table_member), isMember = true, isHeader = true))
        }
    }

    /** 权益行；memberCheck 时会员列显示对勾 */
    private fun makeBenefitRow(row: BenefitRow, alt: Boolean): android.widget.LinearLayout {
        val ctx = this
        return android.widget.LinearLayout(ctx).apply {
            // The vertical outer layout wraps a single horizontal content line that holds the
            // cells.
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            val content = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                minimumHeight = UiUtil.dp(ctx, 46f)
                if (alt) setBackgroundColor(Color.parseColor("#0AFFFFFF"))
            }
            content.addView(makeTitleCell(getString(row.titleRes), vipTableFontSizeSp, "#E8E8E8"))
            // The icon cell copies the 0.6 weight and stroke-width end padding of `makeValueCell`,
            // so the check stays aligned with the member column above it.
            if (row.memberCheck) {
                content.addView(makeValueCell(getString(row.freeRes), isMember = false, isHeader = false))
                val memberCell = android.widget.LinearLayout(ctx).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        0,
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        0.6f,
                    )
                    gravity = Gravity.CENTER
                    setPadding(0, 0, UiUtil.dp(ctx, vipTableOuterBorderStrokeDp), 0)
                }
                memberCell.addView(ImageView(ctx).apply {
                    setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_vip_check))
                })
                content.addView(memberCell)
            } else {
                content.addView(makeValueCell(getString(row.freeRes), isMember = false, isHeader = false))
                // For text rows the member column always shows `vip_unlimited`; only the free
                // column depends on the row's data.
                content.addView(makeValueCell(getString(R.string.vip_unlimited), isMember = true, isHeader = false))
            }
            addView(content, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
    }

    private fun makeTitleCell(text: String, sizeSp: Float, color: String, bold: Boolean = false): TextView {
        val ctx = this
        return TextView(ctx).apply {
            this.text = text
            setTextSizeW(sizeSp)
            setTextColor(Color.parseColor(color))
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            if (bold) setTypeface(typeface, Typeface.BOLD)
            maxLines = 2
            // Weights 1.4, 0.6 and 0.6 split each row: the title column takes 1.4/2.6 of the width
            // and each value column 0.6/2.6.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                1.4f,
            )
            setPadding(UiUtil.dp(ctx, 14f), UiUtil.dp(ctx, 10f), UiUtil.dp(ctx, 6f), UiUtil.dp(ctx, 10f))
        }
    }

    private fun makeValueCell(
        text: String,
        isMember: Boolean,
        isHeader: Boolean,
    ): TextView {
        // A text of exactly "-" gets the dash color, but `isMember` is checked first, so member
        // cells never use it.
        val isDash = text == "-"
        val color = when {
            isMember -> "#C4B5FD"
            isDash -> "#777777"
            else -> "#FFFFFF"
        }
        val ctx = this
        return TextView(ctx).apply {
            this.text = text
            setTextSizeW(vipTableFontSizeSp)
            setTextColor(Color.parseColor(color))
            gravity = Gravity.CENTER
            // Header cells are always bold, body cells are bold only in the member column, and
            // free-column body cells use the normal style.
            if (isHeader) setTypeface(typeface, Typeface.BOLD)
            if (isMember && !isHeader) setTypeface(typeface, Typeface.BOLD)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                0.6f,
            )
            // Member cells are padded at the end by the border stroke width, so their text clears
            // the `memberColumnBorder` overlay.
            val endPad = if (isMember) vipTableOuterBorderStrokeDp else 4f
            setPadding(UiUtil.dp(ctx, 4f), UiUtil.dp(ctx, 10f), UiUtil.dp(ctx, endPad), UiUtil.dp(ctx, 10f))
        }
    }

}
