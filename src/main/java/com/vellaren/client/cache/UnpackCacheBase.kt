/*
 * Maps each source file to a folder under the app cache directory named by the MD5 hex of its
 * path, modification time and length, and tracks whether its unpacked contents are complete.
 * Callers call prepareUnpackDir, write entries into the returned folder, then call markReady.
 * cachedUnpackDir returns the folder only once the meta file matches the file's current signature
 * and the folder is non-empty.
 */
package com.vellaren.client.cache

import android.content.Context

import java.io.File
import java.security.MessageDigest

abstract class UnpackCacheBase(private val context: Context, private val rootName: String) {
    private val metaName = "meta.json"
    private val unpackName = "unpacked"

    protected fun cacheRoot(): File {
        val dir = File(context.cacheDir, rootName)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun cachedUnpackDir(file: File): File? {
        val dir = cacheDirFor(file)
        val unpack = File(dir, unpackName)
        return if (isMetaValid(file, dir) && unpack.isDirectory && unpack.list()?.isNotEmpty() == true) unpack else null
    }

    fun prepareUnpackDir(file: File): File? {
        val dir = cacheDirFor(file)
        if (!dir.exists() && !dir.mkdirs()) return null
        val unpack = File(dir, unpackName)
        // Empties any earlier partial unpack so old and new entries never mix, and drops the old meta
        // so the folder is not ready again until markReady.
        File(dir, metaName).delete()
        unpack.deleteRecursively()
        if (!unpack.mkdirs()) return null
        return unpack
    }

    fun markReady(file: File) {
        cacheDirFor(file).mkdirs()
        File(cacheDirFor(file), metaName).writeText(cacheMeta(file))
    }

    fun totalSize(): Long = dirSize(cacheRoot())

    fun clearAll() {
        cacheRoot().deleteRecursively()
        cacheRoot().mkdirs()
    }

    /**
     * Example: /a.cbz modified at 1000 with 500 bytes hashes the string "/a.cbz|1000|500".
     * Rewriting or touching the file changes the key, so a new folder is used and the old one
     * stays until clearAll.
     */
    protected fun cacheDirFor(file: File): File {
        val key = MessageDigest.getInstance("MD5").digest(cacheKey(file).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(cacheRoot(), key)
    }

    private fun cacheKey(file: File): String = fileSignature(file)

    private fun fileSignature(file: File): String = "${file.absolutePath}|${file.lastModified()}|${file.length()}"

    private fun cacheMeta(file: File): String = fileSignature(file)

    private fun isMetaValid(file: File, dir: File): Boolean {
        val meta = File(dir, metaName)
        if (!meta.exists()) return false
        return meta.readText() == cacheMeta(file)
    }

    private fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0L
        return dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    }
}
