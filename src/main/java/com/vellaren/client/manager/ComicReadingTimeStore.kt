/*
 * Keeps a lifetime total and a per-day count of reading seconds in shared preferences, and formats
 * a seconds value as styled text. The daily count is tied to a stored yyyy-MM-dd string. Every
 * read or write of that count first calls refreshDayIfNeeded, which zeroes it when the date has
 * changed, so the first access on a new day starts from zero.
 */
package com.vellaren.client.manager

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import com.vellaren.client.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ComicReadingTimeStore {
    private const val PREFS = "vellaren_prefs"
    private const val KEY_TOTAL_SECONDS = "vellaren.totalReadingSeconds"
    private const val KEY_DAILY_DATE = "vellaren.dailyReadingDate"
    private const val KEY_DAILY_SECONDS = "vellaren.dailyReadingSeconds"

    /**
     * Uses the device's default time zone, so the day rolls over at local midnight. Locale.US
     * keeps the digits ASCII so the stored strings compare reliably.
     */
    private val dayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun totalSeconds(context: Context): Int =
        prefs(context).getInt(KEY_TOTAL_SECONDS, 0).coerceAtLeast(0)

    fun todaySeconds(context: Context): Int {
        refreshDayIfNeeded(context)
        return prefs(context).getInt(KEY_DAILY_SECONDS, 0).coerceAtLeast(0)
    }

    /**
     * Zero and negative amounts are ignored. The total is written first. The day refresh runs
     * before the daily read, so seconds added after midnight count only toward the new day.
     * apply() updates the in-memory preferences at once, so the reads that follow see earlier
     * edits.
     */
    fun addSeconds(context: Context, seconds: Int) {
        if (seconds <= 0) return
        val prefs = prefs(context)
        prefs.edit().putInt(KEY_TOTAL_SECONDS, totalSeconds(context) + seconds).apply()
        refreshDayIfNeeded(context)
        val dailyPrefs = prefs(context)
        val today = dailyPrefs.getInt(KEY_DAILY_SECONDS, 0).coerceAtLeast(0) + seconds
        dailyPrefs.edit().putInt(KEY_DAILY_SECONDS, today).apply()
    }

    fun formattedText(context: Context, numColor: Int, unitColor: Int): CharSequence =
        formattedText(context, totalSeconds(context), numColor, unitColor)

    fun formattedText(
        context: Context,
        seconds: Int,
        numColor: Int,
        unitColor: Int,
    ): CharSequence {
        // 3725 seconds gives the parts 1 hour, 2 minutes and 5 seconds. 125 gives 2 minutes and 5
        // seconds, and 0 gives only 0 seconds. Once a larger unit is shown, the smaller ones
        // appear even when they are zero.
        val safeSeconds = seconds.coerceAtLeast(0)
        val hours = safeSeconds / 3600
        val minutes = (safeSeconds % 3600) / 60
        val secs = safeSeconds % 60

        val builder = SpannableStringBuilder()
        when {
            hours > 0 -> {
                appendPart(builder, numColor, unitColor, hours, context.getString(R.string.read_time_hour))
                appendPart(builder, numColor, unitColor, minutes, context.getString(R.string.read_time_minute))
                appendPart(builder, numColor, unitColor, secs, context.getString(R.string.read_time_second))
            }
            minutes > 0 -> {
                appendPart(builder, numColor, unitColor, minutes, context.getString(R.string.read_time_minute))
                appendPart(builder, numColor, unitColor, secs, context.getString(R.string.read_time_second))
            }
            else -> {
                appendPart(builder, numColor, unitColor, secs, context.getString(R.string.read_time_second))
            }
        }
        return builder
    }

    private fun appendPart(
        builder: SpannableStringBuilder,
        numColor: Int,
        unitColor: Int,
        value: Int,
        unit: String,
    ) {
        // Each number takes numColor, and its unit takes unitColor at 0.72 of the text size. The
        // spans are exclusive, so text appended afterwards does not inherit them.
        val numStart = builder.length
        builder.append(value.toString())
        builder.setSpan(ForegroundColorSpan(numColor), numStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val unitStart = builder.length
        builder.append(unit)
        builder.setSpan(ForegroundColorSpan(unitColor), unitStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(RelativeSizeSpan(0.72f), unitStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun refreshDayIfNeeded(context: Context) {
        val today = dayFormatter.format(Date())
        val prefs = prefs(context)
        val savedDay = prefs.getString(KEY_DAILY_DATE, null)
        if (savedDay != today) {
            prefs.edit()
                .putString(KEY_DAILY_DATE, today)
                .putInt(KEY_DAILY_SECONDS, 0)
                .apply()
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
