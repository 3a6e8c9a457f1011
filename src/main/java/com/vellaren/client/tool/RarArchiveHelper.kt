/*
 * Reads image entries from RAR archives through 7-Zip-JBinding. Each public call reopens the
 * archive with withArchive and lists its non-folder entries whose normalized path ArchivePathUtils
 * treats as a non-ignored image. Lookups sort these entries with sortImagePaths and extract them
 * by item index. Paths are compared after normalization, so callers may pass raw ones. Failures
 * come back as null, an empty list or false rather than as exceptions.
 */
package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

object RarArchiveHelper {

    /**
     * index is the raw archive item number used for extraction, and path is the normalized entry
     * name.
     */
    data class Entry(val index: Int, val path: String)

    fun sortedImagePaths(file: File): List<String> =
        collectEntries(file).map { it.path }

    fun readBitmap(file: File, entryPath: String): Bitmap? {
        val path = ArchivePathUtils.normalize(entryPath)
        // The archive is opened twice, once to list entries and once to extract the bytes.
        val entry = collectEntries(file).firstOrNull { it.path == path } ?: return null
        val bytes = extractBytes(file, entry.index) ?: return null
        // decodeByteArray returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun readBytes(file: File, entryPath: String): ByteArray? {
        val path = ArchivePathUtils.normalize(entryPath)
        val entry = collectEntries(file).firstOrNull { it.path == path } ?: return null
        return extractBytes(file, entry.index)
    }

    fun coverBitmap(file: File): Bitmap? {
        val entries = collectEntries(file)
        if (entries.isEmpty()) {
            return null
        }
        val paths = entries.map { it.path }
        // Cover choice is left to ArchivePathUtils, working on the already sorted paths.
        val coverPath = ArchivePathUtils.pickCoverPath(paths) ?: return null
        val entry = entries.firstOrNull { it.path == coverPath } ?: return null
        val bytes = extractBytes(file, entry.index) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Returns true once the pass completes, even if no wanted path matched. It returns false for
     * an empty list or any exception, and files written before the failure stay on disk.
     */
    fun extractImages(file: File, paths: List<String>, unpackDir: File): Boolean {
        if (paths.isEmpty()) {
            return false
        }
        val want = paths.map { ArchivePathUtils.normalize(it) }.toSet()
        return try {
            val base = unpackDir.canonicalFile
            withArchive(file) { archive ->
                for (entry in collectEntries(archive)) {
                    if (entry.path !in want) {
                        continue
                    }
                    // Entry names such as "../x" can resolve outside unpackDir. Their canonical
                    // path fails isInsideDir, so they are skipped without error.
                    val target = File(unpackDir, entry.path)
                    if (!isInsideDir(base, target.canonicalFile)) {
                        continue
                    }
                    target.parentFile?.mkdirs()
                    target.outputStream().use { out ->
                        extractToStream(archive, entry.index, out)
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun isInsideDir(base: File, target: File): Boolean {
        val basePath = base.path
        // A trailing separator is required. With base /cache/u, the prefix is /cache/u/, so
        // /cache/u2/a.jpg and /cache/u itself are both rejected.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.path.startsWith(prefix)
    }

    private fun collectEntries(file: File): List<Entry> =
        try {
            withArchive(file) { archive ->
                sortEntries(collectEntries(archive))
            }
        } catch (e: Exception) {
            emptyList()
        }

    private fun collectEntries(archive: IInArchive): List<Entry> {
        val out = ArrayList<Entry>()
        val count = archive.numberOfItems
        for (i in 0 until count) {
            // The safe cast treats a missing or non-Boolean property as "not a folder".
            if (archive.getProperty(i, PropID.IS_FOLDER) as? Boolean == true) {
                continue
            }
            val path = archive.getProperty(i, PropID.PATH) as? String ?: continue
            val name = ArchivePathUtils.normalize(path)
            if (!ArchivePathUtils.isImagePath(name) || ArchivePathUtils.isIgnored(name)) {
                continue
            }
            // The raw index i is kept, so skipped items do not shift which item gets extracted.
            out.add(Entry(i, name))
        }
        return out
    }

    private fun sortEntries(entries: List<Entry>): List<Entry> {
        val ordered = ArchivePathUtils.sortImagePaths(entries.map { it.path })
        // Entries are ordered by their position in the sorted path list. Duplicate paths share
        // their first position, and the stable sort keeps their archive order.
        return entries.sortedBy { ordered.indexOf(it.path) }
    }

    private fun extractBytes(file: File, index: Int): ByteArray? =
        try {
            withArchive(file) { archive ->
                val out = ByteArrayOutputStream()
                extractToStream(archive, index, out)
                out.toByteArray()
            }
        } catch (e: Exception) {
            null
        }

    private fun extractToStream(archive: IInArchive, index: Int, out: OutputStream) {
        // extractSlow pushes data in chunks to write. Returning data.size reports each chunk as
        // fully consumed.
        val result = archive.extractSlow(
            index,
            object : ISequentialOutStream {
                override fun write(data: ByteArray): Int {
                    out.write(data)
                    return data.size
                }
            },
        )
        // A non-OK result throws, so callers' catch blocks turn it into null or false.
        if (result != ExtractOperationResult.OK) {
            throw IllegalStateException("rar extract failed")
        }
    }

    /**
     * The archive, stream and file are closed in reverse order, including when block throws. The
     * block's value is returned only after these closes.
     */
    private inline fun <T> withArchive(file: File, block: (IInArchive) -> T): T {
        RandomAccessFile(file, "r").use { raf ->
            RandomAccessFileInStream(raf).use { stream ->
                val archive = SevenZip.openInArchive(null, stream)
                try {
                    return block(archive)
                } finally {
                    archive.close()
                }
            }
        }
    }
}
