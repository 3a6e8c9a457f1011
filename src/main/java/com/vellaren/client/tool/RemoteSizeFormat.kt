/*
 * Turns byte counts into readable sizes with 1024-based units, in spaced or compact style. text
 * and progress both go through byteString, while compactDisplay strips spaces from text already
 * made in spaced style.
 */
package com.vellaren.client.tool

object RemoteSizeFormat {

    fun text(bytes: Long?, compact: Boolean = false): String? {
        // Null or negative counts give null rather than text.
        if (bytes == null || bytes < 0) return null
        return byteString(bytes, compact)
    }

    fun progress(received: Long, total: Long?, compact: Boolean = false): String {
        val receivedText = byteString(received.coerceAtLeast(0L), compact)
        // Without a positive total, only the received amount is shown.
        if (total == null || total <= 0L) return receivedText
        val totalText = byteString(total, compact)
        return if (compact) "$receivedText/$totalText" else "$receivedText / $totalText"
    }

    fun compactDisplay(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        if (" / " !in raw && " " !in raw) return raw
        // The spaces around the slash go first, so "1.5 MB / 3.0 MB" becomes "1.5MB/3.0MB".
        return raw.replace(" / ", "/").replace(" ", "")
    }

    private fun byteString(bytes: Long, compact: Boolean): String {
        val gb = 1024.0 * 1024.0 * 1024.0
        val mb = 1024.0 * 1024.0
        val kb = 1024.0
        val value = bytes.toDouble()
        // Picks the largest unit the value reaches; 1572864 bytes is exactly 1.5 MB and gives "1.5
        // MB".
        return when {
            value >= gb -> if (compact) "%.2fGB".format(value / gb) else "%.2f GB".format(value / gb)
            value >= mb -> if (compact) "%.1fMB".format(value / mb) else "%.1f MB".format(value / mb)
            value >= kb -> if (compact) "%.0fKB".format(value / kb) else "%.0f KB".format(value / kb)
            else -> if (compact) "${bytes}B" else "$bytes B"
        }
    }
}
