/*
 * Settings screen where the user picks the reader direction and page-turn mode from two rows of
 * chips, and toggles the status bar with a switch. Each choice is written straight to
 * ReaderSettings, and reloadState then reads the stored values back to decide which chips are
 * selected and enabled. The chips must be built before the first reloadState call, because that
 * call only walks the chip maps. A TTB direction limits the turn row to the SCROLL chip.
 */
package com.vellaren.client.ui.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat

import com.vellaren.client.R
import com.vellaren.client.reader.ReaderSettings
import com.vellaren.client.ui.base.BaseActivity

class ReaderSettingsActivity : BaseActivity() {

    /**
     * The list order sets the left-to-right order of the chips in each row.
     */
    private val directionOrder = listOf(
        ReaderSettings.Direction.LTR,
        ReaderSettings.Direction.RTL,
        ReaderSettings.Direction.TTB
    )
    private val turnOrder = listOf(
        ReaderSettings.TurnMode.PAN,
        ReaderSettings.TurnMode.SCROLL,
        ReaderSettings.TurnMode.TAP
    )

    /**
     * Insertion-ordered maps from each option to its chip, filled by buildChips and walked by
     * reloadState to update selection and enabled state.
     */
    private val directionChips = LinkedHashMap<ReaderSettings.Direction, ReaderSettingsChipView>()
    private val turnChips = LinkedHashMap<ReaderSettings.TurnMode, ReaderSettingsChipView>()

    private lateinit var statusBarSwitch: SwitchCompat

    // ── 生命周期 ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader_settings)
        setTitle(getString(R.string.settings_reader))
        statusBarSwitch = findViewById(R.id.statusBarSwitch)
        statusBarSwitch.thumbTintList = ColorStateList.valueOf(Color.WHITE)
        statusBarSwitch.trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
            intArrayOf(Color.parseColor("#5FBBA7"), Color.parseColor("#E6E6E6"))
        )
        // The switch is given its stored value before the listener is attached, so this initial
        // value is not written back.
        statusBarSwitch.isChecked = ReaderSettings.isStatusBarVisible(this)
        statusBarSwitch.setOnCheckedChangeListener { _, checked ->
            ReaderSettings.setStatusBarVisible(this, checked)
        }
        buildChips()
        reloadState(animated = false)
    }

    // ── 构建 chip ────────────────────────────────────────────────────────────

    private fun buildChips() {
        val dirRow = findViewById<LinearLayout>(R.id.directionRow)
        // Gap views go only between chips, so three chips get two gaps, and each chip takes weight
        // 1 of the remaining width.
        directionOrder.forEachIndexed { i, dir ->
            if (i > 0) dirRow.addView(gapView())
            val chip = makeChip(getString(dir.labelRes))
            chip.setOnClickListener { onDirectionTap(dir) }
            directionChips[dir] = chip
            dirRow.addView(chip, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }

        val turnRow = findViewById<LinearLayout>(R.id.turnRow)
        turnOrder.forEachIndexed { i, mode ->
            if (i > 0) turnRow.addView(gapView())
            val chip = makeChip(getString(mode.labelRes))
            chip.setOnClickListener { onTurnTap(mode) }
            turnChips[mode] = chip
            turnRow.addView(chip, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    private fun makeChip(text: String): ReaderSettingsChipView =
        ReaderSettingsChipView(this).apply { this.text = text }

    /**
     * Lazy, so the density is read only when the first gap is built during onCreate, once
     * resources are available.
     */
    private val gapPx by lazy { dp(10) }

    private fun gapView(): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(gapPx, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // ── 状态刷新 ─────────────────────────────────────────────────────────────

    private fun reloadState(animated: Boolean) {
        val dir = ReaderSettings.getDirection(this)
        val isTtb = dir == ReaderSettings.Direction.TTB
        // TTB 方向下同步阅读模式
        if (isTtb) ReaderSettings.syncTurnWithDirection(this)
        // Read after the sync so the chips show whatever mode syncTurnWithDirection may have
        // stored.
        val turn = ReaderSettings.getTurnMode(this)

        directionChips.forEach { (d, chip) -> chip.chipSelected = d == dir }

        // Under TTB only the SCROLL chip stays enabled, and the others are both disabled and
        // unselected; otherwise every chip is enabled and the one matching the stored mode is
        // selected.
        turnChips.forEach { (t, chip) ->
            val enabled = !isTtb || t == ReaderSettings.TurnMode.SCROLL
            chip.isEnabled = enabled
            chip.chipSelected = enabled && t == turn
        }

        if (animated) {
            findViewById<LinearLayout>(R.id.turnRow)
                .animate().setDuration(180).start()
        }
    }

    // ── 交互逻辑 ─────────────────────────────────────────────────────────────

    private fun onDirectionTap(dir: ReaderSettings.Direction) {
        // Tapping the current direction does nothing, which skips both the feedback and a
        // redundant write.
        if (dir == ReaderSettings.getDirection(this)) return
        directionChips[dir]?.performSelectFeedback()
        // 1. 写入阅读方向
        ReaderSettings.setDirection(this, dir)
        // 2. 同步阅读模式
        ReaderSettings.syncTurnWithDirection(this)
        reloadState(animated = true)
    }

    private fun onTurnTap(mode: ReaderSettings.TurnMode) {
        // Turn taps are ignored while the direction is TTB, matching the disabled chips that
        // reloadState sets up.
        if (ReaderSettings.getDirection(this) == ReaderSettings.Direction.TTB) return
        if (mode == ReaderSettings.getTurnMode(this)) return
        turnChips[mode]?.performSelectFeedback()
        ReaderSettings.setTurnMode(this, mode)
        reloadState(animated = true)
    }

    // ── 工具 ─────────────────────────────────────────────────────────────────

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
