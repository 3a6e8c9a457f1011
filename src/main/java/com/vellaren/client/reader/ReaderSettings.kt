/*
 * Stores the reader's reading direction, page-turn mode and status-bar visibility in a private
 * SharedPreferences file, saving each enum as its string key. The getters rebuild enums through
 * fromKey, which falls back to a default for any missing or unrecognised value. Top-to-bottom
 * reading supports only scrolling. setDirection does not change the turn mode, so callers run
 * syncTurnWithDirection after it to keep the two consistent.
 */
package com.vellaren.client.reader

import android.content.Context
import androidx.annotation.StringRes
import com.vellaren.client.R

object ReaderSettings {

    private const val PREF = "reader_settings"
    private const val KEY_DIRECTION = "reader_reading_direction"
    private const val KEY_TURN = "reader_page_turn_mode"
    private const val KEY_SHOW_STATUS_BAR = "reader_show_status_bar"

    enum class Direction(val key: String, @StringRes val labelRes: Int) {
        LTR("ltr", R.string.reader_direction_ltr),
        RTL("rtl", R.string.reader_direction_rtl),
        TTB("ttb", R.string.reader_direction_ttb);

        companion object {
            /**
             * A null or unrecognised key maps to LTR, so a fresh install or a stale stored value
             * reads as left-to-right.
             */
            fun fromKey(key: String?): Direction = entries.find { it.key == key } ?: LTR
        }
    }

    enum class TurnMode(val key: String, @StringRes val labelRes: Int) {
        PAN("pan", R.string.reader_turn_pan),
        SCROLL("scroll", R.string.reader_turn_scroll),
        TAP("tap", R.string.reader_turn_tap);

        companion object {
            /**
             * A null or unrecognised key maps to PAN.
             */
            fun fromKey(key: String?): TurnMode = entries.find { it.key == key } ?: PAN
        }
    }

    fun getDirection(ctx: Context): Direction {
        val key = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_DIRECTION, null)
        return Direction.fromKey(key)
    }

    fun setDirection(ctx: Context, direction: Direction) {
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getDirection already sees the new value.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_DIRECTION, direction.key).apply()
    }

    fun getTurnMode(ctx: Context): TurnMode {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TURN, null)
        // Legacy "curl" mode falls back to panning
        if (raw == "curl") return TurnMode.PAN
        // Any other unknown or missing value also becomes PAN through fromKey.
        return TurnMode.fromKey(raw)
    }

    fun setTurnMode(ctx: Context, mode: TurnMode) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY_TURN, mode.key).apply()
    }

    fun availableTurnModes(ctx: Context): List<TurnMode> {
        // TTB offers only SCROLL, while LTR and RTL offer all three modes.
        return if (getDirection(ctx) == Direction.TTB) listOf(TurnMode.SCROLL)
        else listOf(TurnMode.PAN, TurnMode.SCROLL, TurnMode.TAP)
    }

    fun syncTurnWithDirection(ctx: Context) {
        if (getDirection(ctx) == Direction.TTB) {
            setTurnMode(ctx, TurnMode.SCROLL)
        }
    }

    fun isStatusBarVisible(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The status bar counts as visible until the user has stored a choice.
        if (!prefs.contains(KEY_SHOW_STATUS_BAR)) return true
        return prefs.getBoolean(KEY_SHOW_STATUS_BAR, true)
    }

    fun setStatusBarVisible(ctx: Context, visible: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SHOW_STATUS_BAR, visible).apply()
    }
}
