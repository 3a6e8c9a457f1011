/*
 * Cleans and orders archive entry paths. Backslashes become slashes, hidden entries and macOS
 * metadata are dropped, and sorting uses a locale collator at primary strength, so case and
 * accents do not change the order.
 */
package com.vellaren.client.tool

import java.text.Collator
import java.util.Locale

/** Path normalization and collation-based sorting for archives / directories. */
object ArchivePathUtils {
    private val collator: Collator =
        Collator.getInstance(Locale.getDefault()).apply {
            strength = Collator.PRIMARY
        }

    fun normalize(path: String): String =
        path.replace('\\', '/').trim('/')

    fun isIgnored(path: String): Boolean {
        val norm = normalize(path)
        // A bare "/" normalizes to empty and is ignored.
        if (norm.isEmpty()) return true
        val lower = norm.lowercase(Locale.ROOT)
        // The match runs on the lowercased, normalized path, so "__MACOSX\a.jpg" is caught too,
        // but only as a top-level folder.
        if (lower.startsWith("__macosx/")) return true
        val name = norm.substringAfterLast('/')
        if (name.startsWith('.')) return true
        return false
    }

    fun isImagePath(path: String): Boolean {
        // A name with no dot gives an empty extension.
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext in ComicFileSupport.imageExtensions
    }

    fun comparePath(a: String, b: String): Int = collator.compare(a, b)

    fun pickCoverPath(paths: List<String>): String? {
        if (paths.isEmpty()) return null
        // Paths that contain "cover" in any case sort first, and ties fall back to collation, so
        // [b/cover.jpg, a/1.jpg] picks b/cover.jpg.
        val coverFirst = paths.sortedWith { left, right ->
            val leftCover = left.lowercase(Locale.ROOT).contains("cover")
            val rightCover = right.lowercase(Locale.ROOT).contains("cover")
            when {
                leftCover != rightCover -> if (leftCover) -1 else 1
                else -> comparePath(left, right)
            }
        }
        return coverFirst.first()
    }

    fun sortImagePaths(paths: List<String>): List<String> =
        paths.filter { isImagePath(it) && !isIgnored(it) }.sortedWith { a, b -> comparePath(a, b) }
}
