/*
 * Lists, decodes and extracts the image entries of any archive that 7-Zip-JBinding can open with
 * format auto-detection. Each operation first works on the outer archive's own images. If there
 * are none, or reading them fails, it looks for a nested tar, copies it to a temporary file and
 * repeats the work on that copy. withArchive opens and closes the archive around every block, so
 * item indices are only valid inside the block that read them. Failures are swallowed and become
 * an empty list, null or false.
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

object ExtraArchiveHelper {

    /**
     * index is the item number in the archive that was open when it was read; -1 marks entries
     * listed from a temporary nested tar that has already been deleted.
     */
    private data class Entry(val index: Int, val path: String)

    fun sortedImagePaths(file: File): List<String> = collectImageEntries(file).map { it.path }

    fun coverBitmap(file: File): Bitmap? {
        // With no image entries, pickCoverPath gets an empty list; a null result ends here with no
        // cover.
        val path = ArchivePathUtils.pickCoverPath(sortedImagePaths(file)) ?: return null
        // readEntryBytes reopens the archive and looks up the path again, so a nested tar is
        // copied out a second time.
        val bytes = readEntryBytes(file, path) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun extractImages(file: File, paths: List<String>, unpackDir: File): Boolean {
        // An empty request returns false without opening the file.
        if (paths.isEmpty()) return false
        // Requested paths are normalized so they compare equal to the normalized paths from
        // collectEntries.
        val wanted = paths.map { ArchivePathUtils.normalize(it) }.toSet()
        return try {
            // collectEntries(file) turns an open failure into an empty list, which sends control
            // to the nested-tar branch.
            val entries = collectEntries(file)
            if (entries.any { it.path in wanted }) {
                // Entries are listed again inside this open archive so their indices match it; an
                // entry whose destination leaves unpackDir is skipped, and the result is still
                // true.
                withArchive(file) { ar ->
                    collectEntries(ar).filter { it.path in wanted }.forEach { entry ->
                        entryDestination(unpackDir, entry.path)?.let { writeEntry(ar, entry.index, it) }
                    }
                }
                true
            } else {
                // This branch extracts every image in the nested tar, not only the wanted paths.
                extractViaNestedTar(file, unpackDir)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun collectImageEntries(file: File): List<Entry> {
        return try {
            val entries = withArchive(file) { ar -> sortEntries(collectEntries(ar)) }
            // An outer archive that opens but holds no images also falls through to the nested
            // tar.
            if (entries.isNotEmpty()) entries else collectFromNestedTar(file)
        } catch (_: Exception) {
            collectFromNestedTar(file)
        }
    }

    private fun collectFromNestedTar(file: File): List<Entry> {
        return try {
            withArchive(file) { ar ->
                val tarIndex = findNestedTarIndex(ar) ?: return@withArchive emptyList()
                val bytes = extractBytes(ar, tarIndex) ?: return@withArchive emptyList()
                // withArchive reads only from a file on disk, so the tar bytes are copied to a
                // temporary file first.
                val tmp = File.createTempFile("extra_tar_", ".tar")
                try {
                    tmp.writeBytes(bytes)
                    withArchive(tmp) { tarAr ->
                        // Indices only make sense inside the temporary tar, so they are dropped
                        sortEntries(collectEntries(tarAr))
                            .map { Entry(-1, it.path) }
                    }
                } finally {
                    // The inner withArchive has closed its handle by now; the temporary file is
                    // deleted even if the tar failed to open.
                    tmp.delete()
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun extractViaNestedTar(file: File, unpackDir: File): Boolean {
        return try {
            withArchive(file) { ar ->
                val tarIndex = findNestedTarIndex(ar) ?: return@withArchive false
                val bytes = extractBytes(ar, tarIndex) ?: return@withArchive false
                val tmp = File.createTempFile("extra_tar_", ".tar")
                try {
                    tmp.writeBytes(bytes)
                    withArchive(tmp) { tarAr ->
                        val entries = sortEntries(collectEntries(tarAr))
                        if (entries.isEmpty()) return@withArchive false
                        entries.forEach { entry ->
                            entryDestination(unpackDir, entry.path)?.let { writeEntry(tarAr, entry.index, it) }
                        }
                        // Returns true even when entryDestination rejected every entry.
                        true
                    }
                } finally {
                    tmp.delete()
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun readEntryBytes(file: File, entryPath: String): ByteArray? {
        val want = ArchivePathUtils.normalize(entryPath)
        try {
            withArchive(file) { ar ->
                collectEntries(ar).firstOrNull { it.path == want }?.let { extractBytes(ar, it.index) }
            }?.let { return it }
        } catch (_: Exception) {
            // fall back to a nested tar below
        }
        return try {
            withArchive(file) { ar ->
                val tarIndex = findNestedTarIndex(ar) ?: return@withArchive null
                val bytes = extractBytes(ar, tarIndex) ?: return@withArchive null
                val tmp = File.createTempFile("extra_tar_", ".tar")
                try {
                    tmp.writeBytes(bytes)
                    withArchive(tmp) { tarAr ->
                        collectEntries(tarAr).firstOrNull { it.path == want }?.let { extractBytes(tarAr, it.index) }
                    }
                } finally {
                    tmp.delete()
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    // A ".tar" entry wins; otherwise a single non-image file is treated as the nested tar.
    private fun findNestedTarIndex(ar: IInArchive): Int? {
        // Example: a single file "a.bin" gives realCount 1 and fallback 0, so 0 is returned; with
        // "a.bin" and "b.jpg", realCount is 2 and the result is null. A ".tar" entry returns
        // immediately, whatever the count.
        var fallback: Int? = null
        var realCount = 0
        for (i in 0 until ar.numberOfItems) {
            if (ar.getProperty(i, PropID.IS_FOLDER) == true) continue
            // An item with no path is checked as an empty string.
            val path = ArchivePathUtils.normalize(ar.getProperty(i, PropID.PATH) as? String ?: "")
            realCount++
            if (path.lowercase().endsWith(".tar")) return i
            if (fallback == null && !ArchivePathUtils.isImagePath(path)) fallback = i
        }
        return fallback.takeIf { realCount == 1 }
    }

    private fun collectEntries(file: File): List<Entry> {
        return try {
            withArchive(file) { ar -> collectEntries(ar) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun collectEntries(ar: IInArchive): List<Entry> {
        val out = mutableListOf<Entry>()
        for (i in 0 until ar.numberOfItems) {
            if (ar.getProperty(i, PropID.IS_FOLDER) == true) continue
            // Items without a path are skipped; a path that normalizes to empty is checked as
            // "file".
            val path = (ar.getProperty(i, PropID.PATH) as? String)?.let { ArchivePathUtils.normalize(it).ifEmpty { "file" } } ?: continue
            if (ArchivePathUtils.isImagePath(path) && !ArchivePathUtils.isIgnored(path)) out.add(Entry(i, path))
        }
        return out
    }

    private fun sortEntries(list: List<Entry>): List<Entry> {
        val order = ArchivePathUtils.sortImagePaths(list.map { it.path })
        // Sorting by position in order keeps the same order across calls; indexOf scans the list
        // once per element.
        return list.sortedBy { order.indexOf(it.path) }
    }

    private fun entryDestination(unpackDir: File, path: String): File? {
        val base = File(unpackDir, ".").canonicalFile
        val dest = File(unpackDir, path).canonicalFile
        // The trailing separator makes unpackDir "/d" reject "/d2/x.jpg". Example: "../x.jpg"
        // resolves to "/x.jpg", which lacks the prefix "/d/", so the result is null.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        return dest.takeIf { it.path.startsWith(prefix) }
    }

    private fun writeEntry(ar: IInArchive, index: Int, dest: File) {
        dest.parentFile?.mkdirs()
        // use closes the file even when extraction throws; any partly written file is left in
        // place.
        dest.outputStream().use { output -> extractToStream(ar, index, output) }
    }

    private fun extractBytes(ar: IInArchive, index: Int): ByteArray? = try {
        val out = ByteArrayOutputStream()
        extractToStream(ar, index, out)
        out.toByteArray()
    } catch (_: Exception) {
        null
    }

    private fun extractToStream(ar: IInArchive, index: Int, out: OutputStream) {
        // Returning data.size tells the library that the whole chunk was consumed.
        val result = ar.extractSlow(index, object : ISequentialOutStream {
            override fun write(data: ByteArray): Int {
                out.write(data)
                return data.size
            }
        })
        // Any result other than OK throws IllegalStateException.
        if (result != ExtractOperationResult.OK) error("extra archive extract failed")
    }

    private fun <T> withArchive(file: File, block: (IInArchive) -> T): T {
        val raf = RandomAccessFile(file, "r")
        val stream = RandomAccessFileInStream(raf)
        val ar = try {
            SevenZip.openInArchive(null, stream)
        } catch (e: Exception) {
            // If the format cannot be opened, the file handle is closed before the exception is
            // rethrown.
            raf.close()
            throw e
        }
        return try {
            block(ar)
        } finally {
            ar.close()
            stream.close()
            raf.close()
        }
    }
}
