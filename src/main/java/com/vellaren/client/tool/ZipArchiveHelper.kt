/*
 * Reads image entries from a local zip archive with zip4j and matches entries by their normalized
 * path, so callers may pass either raw or normalized names. Each public method opens its own
 * ZipFile and closes it before returning, so no archive state is shared between calls. Listing and
 * cover selection drop directories, non-image paths and ignored paths, and they return raw entry
 * names. readBytes, readBitmap and extractImages turn those names back into headers through
 * headerFor. Exceptions become an empty list, null or false.
 */
package com.vellaren.client.tool

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader

/**
 * 用 zip4j 读取压缩包里的图片条目：排序、选封面、读取单个条目、按需解压。
 * 条目按 [ArchivePathUtils.normalize] 后的路径匹配。
 */
object ZipArchiveHelper {

    fun sortedImagePaths(file: File): List<String> =
        try {
            ZipFile(file).use { zip ->
                // 规范化路径 → 原始条目名，同一规范化路径只保留第一次出现的条目
                val byNormalized = LinkedHashMap<String, String>()
                for (header in zip.fileHeaders) {
                    if (header.isDirectory) continue
                    val name = header.fileName
                    val normalized = ArchivePathUtils.normalize(name)
                    if (ArchivePathUtils.isImagePath(normalized) && !ArchivePathUtils.isIgnored(normalized)) {
                        // When two raw names normalize to the same path, the entry listed first in
                        // the archive wins and later ones are dropped.
                        byNormalized.putIfAbsent(normalized, name)
                    }
                }
                // Sorting is done on normalized keys, and each key is then mapped back to its
                // stored raw name.
                ArchivePathUtils.sortImagePaths(
                    byNormalized.keys.toList()
                ).map { byNormalized[it]!! }
            }
        } catch (e: Exception) {
            emptyList()
        }

    /**
     * 书架封面：选出封面条目并解码；找不到或失败时返回 null。
     */
    fun coverBitmap(file: File): Bitmap? {
        val entry = coverEntryPath(file) ?: return null
        return readBitmap(file, entry)
    }

    fun coverEntryPath(file: File): String? = try {
        ZipFile(file).use { zip ->
            val cover = ArchivePathUtils.pickCoverPath(
                zip.fileHeaders
                    .filter { !it.isDirectory }
                    .map { ArchivePathUtils.normalize(it.fileName) }
                    .filter { ArchivePathUtils.isImagePath(it) && !ArchivePathUtils.isIgnored(it) }
            ) ?: return@use null
            // The chosen normalized cover path is mapped back to the first header with that
            // normalized name, which yields the raw entry name.
            zip.fileHeaders.first { ArchivePathUtils.normalize(it.fileName) == cover }.fileName
        }
    } catch (e: Exception) {
        null
    }

    fun readBitmap(file: File, entryPath: String): Bitmap? = try {
        val bytes = readBytes(file, entryPath) ?: return null
        // decodeByteArray returns null for bytes it cannot decode, so undecodable entries also
        // give null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }

    fun readBytes(file: File, entryPath: String): ByteArray? = try {
        ZipFile(file).use { zip ->
            val header = headerFor(zip, entryPath) ?: return@use null
            zip.getInputStream(header).readBytes()
        }
    } catch (e: Exception) {
        null
    }

    fun extractImages(file: File, paths: List<String>, unpackDir: File): Boolean {
        // An empty list reports false even though nothing failed.
        if (paths.isEmpty()) return false
        return try {
            ZipFile(file).use { zip ->
                paths.forEach { path ->
                    val header = headerFor(zip, path) ?: return@forEach
                    val dest = File(unpackDir, ArchivePathUtils.normalize(path))
                    // An entry whose canonical destination lies outside unpackDir is skipped and
                    // not written.
                    if (!isInside(unpackDir, dest)) return@forEach
                    dest.parentFile?.mkdirs()
                    zip.getInputStream(header).use { input ->
                        FileOutputStream(dest).use { input.copyTo(it) }
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun isInside(baseDir: File, dest: File): Boolean {
        val base = File(baseDir, "").canonicalFile.path
        val target = dest.canonicalFile.path
        // The trailing separator stops a sibling such as "/x/book2" from passing as inside
        // "/x/book". A target equal to the base itself fails the check.
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target.startsWith(prefix)
    }

    private fun headerFor(zip: ZipFile, entryPath: String): FileHeader? {
        val norm = ArchivePathUtils.normalize(entryPath)
        // This is a linear scan over all headers, and the first normalized match wins, as with
        // putIfAbsent above.
        return zip.fileHeaders.firstOrNull { ArchivePathUtils.normalize(it.fileName) == norm }
    }
}
