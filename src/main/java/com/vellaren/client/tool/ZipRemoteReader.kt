/*
 * Reads single files out of a ZIP archive, fetching only byte ranges through the supplied callback
 * instead of downloading the whole archive. prepare fetches the archive tail, finds the
 * end-of-central-directory record, then fetches and parses the central directory into a cached
 * entry list. data looks up an entry by normalized path, reads its 30-byte local header to find
 * where the payload starts, fetches the payload and returns it stored or inflated. Every failure
 * comes back as a Result failure rather than a thrown exception.
 */
package com.vellaren.client.tool

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Random-access reader for ZIP archives over an abstract [fetch] callback.
 * Reads only the bytes it needs (EOCD/central directory, then one entry at a
 * time).
 */
internal class ZipRemoteReader(
    private val fetch: suspend (offset: Int, length: Int) -> Result<ByteArray>,
) {
    /**
     * Null until prepare succeeds. After that prepare returns at once, so the directory is fetched
     * only once per reader and later fileSizeHint values are ignored.
     */
    private var entries: List<ZipRemoteEntry>? = null
    /**
     * Upper bound that extract checks payload ranges against.
     */
    private var fileSize: Int? = null

    suspend fun prepare(fileSizeHint: Int? = null): Result<Unit> {
        if (entries != null) return Result.success(Unit)
        val tail = fetchTail(fileSizeHint).getOrElse { return Result.failure(it) }
        val eocd = parseEOCD(tail)
            ?: return Result.failure(WebDAVException(message = "parse"))
        // Offsets above Int.MAX_VALUE turn negative in toInt(), so this rejects them before any
        // fetch.
        if (eocd.cdOffset < 0 || eocd.cdSize < 0) {
            return Result.failure(WebDAVException(message = "parse"))
        }
        // A positive hint wins. Otherwise the EOCD estimate is used.
        fileSize = fileSizeHint?.takeIf { it > 0 } ?: eocd.fileSize
        val cd = fetch(eocd.cdOffset, eocd.cdSize).getOrElse { return Result.failure(it) }
        entries = parseCentralDirectory(cd)
        return Result.success(Unit)
    }

    suspend fun allEntries(fileSizeHint: Int? = null): Result<List<ZipRemoteEntry>> {
        prepare(fileSizeHint).getOrElse { return Result.failure(it) }
        return Result.success(entries.orEmpty())
    }

    suspend fun data(path: String, fileSizeHint: Int? = null): Result<ByteArray> {
        val target = normalizeZipPath(path)
        prepare(fileSizeHint).getOrElse { return Result.failure(it) }
        // Both sides are normalized, so "\a\b.txt" finds a stored "a/b.txt". With duplicate names
        // the first directory entry wins.
        val entry = entries?.firstOrNull { normalizeZipPath(it.path) == target }
            ?: return Result.failure(WebDAVException(message = "parse"))
        return extract(entry)
    }

    // ---------- internals --------------------------------------------------

    private suspend fun fetchTail(hint: Int?): Result<ByteArray> {
        if (hint != null && hint > 0) {
            // The tail is the last 64 KiB, or the whole file when it is smaller. For example, a
            // hint of 1000 gives fetch(0, 1000), and a hint of 100000 gives fetch(34464, 65536).
            val size = minOf(65536, hint)
            return fetch(hint - size, size)
        }
        // Without a hint it reads from the start, so the EOCD is found only if it lies in the
        // first 64 KiB.
        return fetch(0, 65536)
    }

    private suspend fun extract(entry: ZipRemoteEntry): Result<ByteArray> {
        if (entry.localOffset < 0 || entry.compressedSize < 0) {
            return Result.failure(WebDAVException(message = "parse"))
        }
        val header = fetch(entry.localOffset, 30).getOrElse { return Result.failure(it) }
        // The local header's own name and extra lengths can differ from the central directory's,
        // so the header is fetched before the data offset is computed.
        if (header.size < 30 || readUInt32(header, 0) != 0x04034b50L) {
            return Result.failure(WebDAVException(message = "parse"))
        }
        val nameLength = readUInt16(header, 26)
        val extraLength = readUInt16(header, 28)
        // Computed in Long so the sum cannot wrap before it is compared with Int.MAX_VALUE and
        // fileSize.
        val dataEnd = entry.localOffset.toLong() + 30 + nameLength + extraLength + entry.compressedSize
        val limit = fileSize
        if (dataEnd > Int.MAX_VALUE || (limit != null && dataEnd > limit)) {
            return Result.failure(WebDAVException(message = "parse"))
        }
        val dataOffset = entry.localOffset + 30 + nameLength + extraLength
        val data = fetch(dataOffset, entry.compressedSize).getOrElse { return Result.failure(it) }
        // Method 0 is stored data, returned as is. Method 8 is deflate. Any other method fails.
        return when (entry.method) {
            0 -> Result.success(data)
            8 -> {
                val inflated = inflateDeflate(data, entry.uncompressedSize)
                    ?: return Result.failure(WebDAVException(message = "parse"))
                Result.success(inflated)
            }
            else -> Result.failure(WebDAVException(message = "parse"))
        }
    }

    private data class EOCD(val cdOffset: Int, val cdSize: Int, val fileSize: Int)

    private fun parseEOCD(tail: ByteArray): EOCD? {
        if (tail.size < 22) return null
        /**
         * Scanning backwards returns the signature closest to the end of the tail first.
         */
        for (i in tail.size - 22 downTo 0) {
            if (readUInt32(tail, i) == 0x06054b50L) {
                val cdSize = readUInt32(tail, i + 12)
                val cdOffset = readUInt32(tail, i + 16)
                // For example, cdOffset 1000 and cdSize 200 give 1222, which is the size of an
                // archive with no trailing comment.
                return EOCD(cdOffset = cdOffset.toInt(), cdSize = cdSize.toInt(), fileSize = cdOffset.toInt() + cdSize.toInt() + 22)
            }
        }
        return null
    }

    private fun parseCentralDirectory(bytes: ByteArray): List<ZipRemoteEntry> {
        val results = mutableListOf<ZipRemoteEntry>()
        var offset = 0
        // Parsing stops at the first record that lacks the signature or its 46-byte fixed header,
        // and keeps the entries read so far.
        while (offset + 46 <= bytes.size && readUInt32(bytes, offset) == 0x02014b50L) {
            val method = readUInt16(bytes, offset + 10)
            val compressedSize = readUInt32(bytes, offset + 20).toInt()
            val uncompressedSize = readUInt32(bytes, offset + 24).toInt()
            val nameLength = readUInt16(bytes, offset + 28)
            val extraLength = readUInt16(bytes, offset + 30)
            val commentLength = readUInt16(bytes, offset + 32)
            val localOffset = readUInt32(bytes, offset + 42).toInt()
            val nameStart = offset + 46
            if (nameStart + nameLength > bytes.size) break
            val path = bytes.copyOfRange(nameStart, nameStart + nameLength).toString(Charsets.UTF_8)
            // Empty names and names ending in "/" (directories) are left out of the list.
            if (path.isNotEmpty() && !path.endsWith("/")) {
                results.add(
                    ZipRemoteEntry(
                        path = path,
                        method = method,
                        compressedSize = compressedSize,
                        uncompressedSize = uncompressedSize,
                        localOffset = localOffset,
                    ),
                )
            }
            // Steps over the variable-length name, extra and comment fields to reach the next
            // record.
            offset = nameStart + nameLength + extraLength + commentLength
        }
        return results
    }

    private fun inflateDeflate(data: ByteArray, expectedSize: Int): ByteArray? {
        // Raw mode (nowrap), because ZIP entries carry no zlib header.
        val inflater = Inflater(true)
        return try {
            inflater.setInput(data)
            // For example, expectedSize 1000 with 300 input bytes gives capacity max(1000, 1200) =
            // 1200. Output beyond capacity is not read.
            val capacity = maxOf(expectedSize.toLong(), data.size.toLong() * 4)
                .coerceAtMost(Int.MAX_VALUE.toLong() - 8)
                .toInt()
            val chunk = minOf(capacity, 65536).coerceAtLeast(1)
            val output = ByteArrayOutputStream(chunk)
            val buffer = ByteArray(chunk)
            var total = 0
            while (total < capacity && !inflater.finished()) {
                val n = inflater.inflate(buffer, 0, minOf(buffer.size, capacity - total))
                // Zero means the inflater needs more input or a dictionary, so looping again would
                // not progress.
                if (n <= 0) break
                output.write(buffer, 0, n)
                total += n
            }
            // Empty output is reported as null, which the caller turns into a failure.
            if (total > 0) output.toByteArray() else null
        } catch (e: Exception) {
            null
        } finally {
            inflater.end()
        }
    }

    // ---------- helpers ---------------------------------------------------

    private fun readUInt16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Little-endian. It returns a Long so values of 2^31 and above stay positive.
     */
    private fun readUInt32(bytes: ByteArray, offset: Int): Long =
        ((bytes[offset].toLong() and 0xff) or
            ((bytes[offset + 1].toLong() and 0xff) shl 8) or
            ((bytes[offset + 2].toLong() and 0xff) shl 16) or
            ((bytes[offset + 3].toLong() and 0xff) shl 24))

    companion object {
        // Turns backslashes into slashes and trims surrounding whitespace, then strips every
        // leading slash. For example, " /\dir\f.txt" becomes "dir/f.txt".
        fun normalizeZipPath(path: String): String {
            var p = path.replace('\\', '/').trim()
            while (p.startsWith("/")) p = p.drop(1)
            return p
        }
    }
}
