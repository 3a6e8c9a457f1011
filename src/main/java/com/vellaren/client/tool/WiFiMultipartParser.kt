/*
 * Extracts uploaded files from a multipart/form-data request. The boundary comes from the
 * Content-Type header, the whole body is streamed to a temporary file, and a chunked byte search
 * then records the offset of every boundary. Each span between consecutive boundaries is checked
 * for the closing "--", trimmed of its CRLFs and split at the blank line that ends its headers.
 * Only spans whose headers mention filename= are copied into a temp file of their own. The body
 * file is always deleted, but part files are returned to the caller with names cut to their last
 * path segment.
 */
package com.vellaren.client.tool

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.Locale

internal object WiFiMultipartParser {

    /**
     * The file holds the raw part bytes and is not deleted by this object.
     */
    data class Part(
        val fileName: String,
        val file: File,
    )

    /**
     * Returns an empty list, without touching disk, when the content-type header is missing, is
     * not multipart or carries no boundary.
     */
    fun parse(session: IHTTPSession, tempDir: File): List<Part> {
        val contentType = session.headers["content-type"] ?: return emptyList()
        if (!contentType.contains("multipart/form-data")) return emptyList()

        val boundary = parseBoundary(contentType) ?: return emptyList()

        tempDir.mkdirs()
        val bodyFile = File.createTempFile("wifi_body_", ".bin", tempDir)

        try {
            streamBodyToFile(session, bodyFile)
            return parseBodyFile(bodyFile, boundary, tempDir)
        } finally {
            // Runs even when parsing throws, so the body copy never outlives the call.
            bodyFile.delete()
        }
    }

    private fun parseBoundary(contentType: String): ByteArray? {
        val parts = contentType.split(';').map { it.trim() }
        val boundary = parts.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.trim()
            ?.trim('"')
            ?: return null
        // Example: `multipart/form-data; boundary="abc"` yields the bytes of `--abc`, the
        // delimiter as it appears in the body; the CRLF around it is handled in parseBodyFile.
        return ("--$boundary").toByteArray(Charsets.UTF_8)
    }

    private fun streamBodyToFile(session: IHTTPSession, dest: File) {
        // Without a parsable length, remaining stays -1 and full buffers are read until the stream
        // ends; otherwise reading stops exactly at the declared length.
        val contentLength = session.headers["content-length"]?.toLongOrNull() ?: -1L
        var remaining = contentLength
        val input = session.inputStream
        val buf = ByteArray(64 * 1024)
        FileOutputStream(dest).use { out ->
            while (remaining != 0L) {
                val toRead = if (remaining < 0) buf.size else minOf(buf.size.toLong(), remaining).toInt()
                val r = input.read(buf, 0, toRead)
                // A stream that ends early just stops the copy, with no error.
                if (r <= 0) break
                out.write(buf, 0, r)
                if (remaining > 0) remaining -= r.toLong()
            }
        }
    }

    private fun parseBodyFile(
        bodyFile: File,
        boundary: ByteArray,
        tempDir: File,
    ): List<Part> {
        val positions = findBoundaryPositions(bodyFile, boundary)
        // Fewer than two boundaries means no part is enclosed.
        if (positions.size < 2) return emptyList()

        val parts = mutableListOf<Part>()
        RandomAccessFile(bodyFile, "r").use { raf ->
            for (i in 0 until positions.size - 1) {
                // Example: with `--abc` at offset 0, content starts at 5, or at 7 when bytes 5 and
                // 6 are CRLF.
                var contentStart = positions[i] + boundary.size
                val partEnd = positions[i + 1]
                // Keeps both peeked bytes inside the span.
                if (contentStart + 2 <= partEnd) {
                    raf.seek(contentStart)
                    val afterFirst = raf.read()
                    val afterSecond = raf.read()
                    // "--" after a boundary marks the closing delimiter
                    if (afterFirst == '-'.code && afterSecond == '-'.code) break
                    if (afterFirst == '\r'.code && afterSecond == '\n'.code) {
                        contentStart += 2
                    }
                }

                // Drops the CRLF that belongs to the next delimiter, so file data does not end
                // with it.
                var contentEnd = partEnd
                if (contentEnd >= 2) {
                    raf.seek(contentEnd - 2)
                    val r1 = raf.read()
                    val r2 = raf.read()
                    if (r1 == '\r'.code && r2 == '\n'.code) {
                        contentEnd -= 2
                    }
                }

                if (contentStart >= contentEnd) continue

                val headerEnd = findHeaderEnd(raf, contentStart, contentEnd) ?: continue
                val headerBytes = (headerEnd - contentStart).toInt()
                // An empty header block, or one over 64 KiB, is skipped, which caps the buffer
                // size.
                if (headerBytes <= 0 || headerBytes > 64 * 1024) continue

                val headerBuf = ByteArray(headerBytes)
                raf.seek(contentStart)
                raf.readFully(headerBuf)
                val headers = String(headerBuf, Charsets.UTF_8)
                // Plain form fields have no filename and are dropped.
                if (!headers.contains("filename=", ignoreCase = true)) continue

                val fileName = parseFileName(headers) ?: continue
                // Skips the CRLFCRLF; when bodyStart equals contentEnd an empty file is written.
                val bodyStart = headerEnd + 4
                if (bodyStart > contentEnd) continue

                val part = File.createTempFile("wifi_part_", ".bin", tempDir)
                try {
                    copyRange(raf, bodyStart, contentEnd, part)
                    parts.add(Part(sanitizeFileName(fileName), part))
                } catch (e: Exception) {
                    // Removes the half-written file before rethrowing.
                    part.delete()
                    throw e
                }
            }
        }
        return parts
    }

    /**
     * Returns the absolute offset of the first CRLFCRLF in [start, to), or null.
     */
    private fun findHeaderEnd(raf: RandomAccessFile, start: Long, to: Long): Long? {
        // Headers end at the first blank line
        val needle = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        var pos = start
        val buf = ByteArray(4096)
        var carry = ByteArray(0)
        while (pos < to) {
            raf.seek(pos)
            val toRead = minOf(buf.size.toLong(), to - pos).toInt()
            val r = raf.read(buf, 0, toRead)
            if (r <= 0) break
            val chunk = if (carry.isEmpty()) buf.copyOf(r) else carry + buf.copyOf(r)
            val idx = indexOf(chunk, needle, 0)
            if (idx >= 0) {
                // The chunk begins carry.size bytes before pos, so this maps the chunk index back
                // to a file offset.
                return pos - carry.size + idx
            }
            carry = when {
                // Keeps the last three bytes so a blank line split across two reads is still
                // matched.
                chunk.size >= needle.size - 1 -> chunk.copyOfRange(chunk.size - (needle.size - 1), chunk.size)
                else -> chunk
            }
            pos += r
        }
        return null
    }

    /**
     * Copies [start, end) and stops early if the file ends first.
     */
    private fun copyRange(raf: RandomAccessFile, start: Long, end: Long, dest: File) {
        var pos = start
        val buf = ByteArray(64 * 1024)
        FileOutputStream(dest).use { out ->
            raf.seek(pos)
            while (pos < end) {
                val toRead = minOf(buf.size.toLong(), end - pos).toInt()
                val r = raf.read(buf, 0, toRead)
                if (r <= 0) break
                out.write(buf, 0, r)
                pos += r.toLong()
            }
        }
    }

    /**
     * Returns every boundary offset in ascending order. The carry is one byte shorter than the
     * boundary, so it cannot hold a whole match and no offset is reported twice.
     */
    private fun findBoundaryPositions(file: File, boundary: ByteArray): List<Long> {
        val positions = mutableListOf<Long>()
        val buf = ByteArray(64 * 1024)
        var carry = ByteArray(0)
        var readBase = 0L
        FileInputStream(file).use { input ->
            while (true) {
                val r = input.read(buf)
                if (r <= 0) break
                val chunk = if (carry.isEmpty()) buf.copyOf(r) else carry + buf.copyOf(r)
                var from = 0
                while (true) {
                    val idx = indexOf(chunk, boundary, from)
                    if (idx < 0) break
                    // readBase is the file offset of the current read, and the chunk starts
                    // carry.size bytes earlier.
                    positions.add(readBase - carry.size + idx)
                    from = idx + 1
                }
                // Keep the tail so a boundary split across reads is still found
                carry = if (boundary.size > 1 && chunk.size >= boundary.size - 1) {
                    chunk.copyOfRange(chunk.size - (boundary.size - 1), chunk.size)
                } else {
                    ByteArray(0)
                }
                readBase += r
            }
        }
        return positions
    }

    /**
     * The extended filename*= form wins. The text after '' is percent-decoded as UTF-8, which also
     * turns '+' into a space, and the raw text is kept if decoding fails.
     */
    private fun parseFileName(headerText: String): String? {
        headerText.split("\r\n").forEach { line ->
            val nameLower = line.lowercase(Locale.ROOT)
            if (nameLower.contains("filename*=")) {
                val idx = line.indexOf("''", ignoreCase = true)
                if (idx >= 0) {
                    val value = line.substring(idx + 2).trim().trim('"')
                    return runCatching { URLDecoder.decode(value, "UTF-8") }.getOrElse { value }
                }
            }
        }
        // Second pass. The quoted form, matched case-sensitively, gives `filename="a b.txt"` → `a
        // b.txt`. Otherwise the rest of the line after filename= is taken, stripped of surrounding
        // quotes.
        headerText.split("\r\n").forEach { line ->
            val nameLower = line.lowercase(Locale.ROOT)
            if (nameLower.contains("filename=")) {
                val start = line.indexOf("filename=\"")
                if (start >= 0) {
                    val valueStart = start + "filename=\"".length
                    val valueEnd = line.indexOf('"', valueStart)
                    if (valueEnd > valueStart) {
                        return line.substring(valueStart, valueEnd)
                    }
                }
                val idx = line.indexOf("filename=", ignoreCase = true)
                if (idx >= 0) {
                    val raw = line.substring(idx + "filename=".length).trim()
                    val value = raw.trim('"')
                    if (value.isNotEmpty()) return value
                }
            }
        }
        return null
    }

    /**
     * Example: `C:\dir\a.txt` becomes `C:/dir/a.txt`, then `a.txt`. A blank name or one ending in
     * a slash, such as `dir/`, becomes "upload".
     */
    fun sanitizeFileName(raw: String): String {
        return raw.replace('\\', '/')
            .trim()
            .let {
                when {
                    it.contains('/') -> it.substringAfterLast('/')
                    else -> it
                }
            }
            .ifEmpty { "upload" }
    }

    /**
     * Naive byte search that returns -1 for an empty needle or a haystack shorter than the needle.
     * When from is past lastStart the range is empty, so it also returns -1.
     */
    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        if (needle.isEmpty() || hay.size < needle.size) return -1
        val lastStart = hay.size - needle.size
        for (i in from..lastStart) {
            var ok = true
            for (j in needle.indices) {
                if (hay[i + j] != needle[j]) {
                    ok = false
                    break
                }
            }
            if (ok) return i
        }
        return -1
    }
}
