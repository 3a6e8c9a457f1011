/*
 * Downloads an HTTP resource into a local file, continuing from bytes already on disk by sending a
 * Range header. download first reconciles the caller's byte count with the file's real length. It
 * then handles a 206 by writing at that offset and a 200 by discarding the prefix it already has.
 * Progress goes to the optional callback as bytes land, and a failed response or read throws while
 * leaving whatever was written in place.
 */
package com.vellaren.client.tool

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resumable HTTP download supporting server Range / 206 Partial Content.
 */
object RemoteResumableDownload {

    /**
     * Returns dest once the stream ends. progress receives the bytes written so far and the total
     * when known.
     */
    fun download(
        client: OkHttpClient,
        request: Request,
        dest: File,
        existingBytes: Long,
        knownTotal: Long?,
        progress: ((Long, Long?) -> Unit)?,
    ): File {
        dest.parentFile?.mkdirs()
        var resumeFrom = existingBytes.coerceAtLeast(0L)
        if (resumeFrom > 0L) {
            // A download never resumes past what is actually on disk: existingBytes 5000 with a
            // 3000-byte file resumes at 3000.
            resumeFrom = minOf(resumeFrom, if (dest.exists()) dest.length() else 0L)
            if (resumeFrom <= 0L || !dest.exists()) {
                dest.delete()
                resumeFrom = 0L
            }
        } else if (dest.exists()) {
            // A fresh start removes any stale file first.
            dest.delete()
        }
        // The file is already complete per the known total, so no request is sent.
        if (knownTotal != null && knownTotal > 0L && resumeFrom >= knownTotal && dest.exists()) {
            progress?.invoke(knownTotal, knownTotal)
            return dest
        }

        val requestBuilder = request.newBuilder()
        if (resumeFrom > 0L) {
            requestBuilder.header("Range", "bytes=$resumeFrom-")
        }
        client.newCall(requestBuilder.build()).execute().use { resp ->
            val status = resp.code
            // Any non-2xx status throws, and the partial file stays for a later attempt.
            if (status !in 200..299) {
                throw Exception("HTTP $status")
            }

            val body = resp.body ?: throw Exception("empty body")
            var skipPrefix = 0L
            val append: Boolean
            when (status) {
                200 -> {
                    if (resumeFrom > 0L) {
                        // Server ignored the Range header: drop the bytes already on disk.
                        skipPrefix = resumeFrom
                        // For example, with resumeFrom 3000 and a full 200 body, the first 3000
                        // stream bytes are skipped and writing continues at offset 3000.
                        append = true
                    } else {
                        append = false
                        resumeFrom = 0L
                    }
                }
                else -> {
                    // A partial response with nothing on disk is written as a new file.
                    append = resumeFrom > 0L
                }
            }

            val contentLen = body.contentLength().takeIf { it > 0L }
            val contentRange = resp.header("Content-Range")
            // A positive knownTotal wins. Otherwise a 200 uses its Content-Length, and other
            // statuses go through parseTotal.
            var total: Long? = when {
                knownTotal != null && knownTotal > 0L -> knownTotal
                else -> null
            } ?: if (status == 200 && contentLen != null && contentLen > 0L) {
                contentLen
            } else {
                parseTotal(contentRange, resumeFrom, contentLen)
            }

            body.byteStream().use { stream ->
                if (append) {
                    RandomAccessFile(dest, "rw").use { raf ->
                        raf.seek(resumeFrom)
                        val buf = ByteArray(64 * 1024)
                        var downloaded = resumeFrom
                        var toSkip = skipPrefix
                        while (true) {
                            val n = stream.read(buf)
                            if (n == -1) break
                            var offset = 0
                            var len = n
                            if (toSkip > 0L) {
                                val skip = minOf(toSkip, len.toLong()).toInt()
                                toSkip -= skip
                                offset = skip
                                len -= skip
                            }
                            // A chunk consumed entirely by the skip still reports progress,
                            // without moving the count.
                            if (len <= 0) {
                                progress?.invoke(downloaded, total)
                                continue
                            }
                            raf.write(buf, offset, len)
                            downloaded += len
                            progress?.invoke(downloaded, total)
                        }
                    }
                } else {
                    // FileOutputStream without append truncates, so the file holds only this
                    // response's bytes.
                    FileOutputStream(dest).use { fos ->
                        val buf = ByteArray(64 * 1024)
                        var downloaded = 0L
                        while (true) {
                            val n = stream.read(buf)
                            if (n == -1) break
                            fos.write(buf, 0, n)
                            downloaded += n
                            progress?.invoke(downloaded, total)
                        }
                    }
                }
            }

            val finalSize = if (dest.exists()) dest.length() else 0L
            // The final report uses the file's real length. With no known total, a non-empty
            // file's own size stands in as the total.
            progress?.invoke(finalSize, total ?: finalSize.takeIf { it > 0L })
        }
        return dest
    }

    /**
     * Prefers the number after the last slash of Content-Range, so "bytes 3000-9999/10000" gives
     * 10000. Otherwise it adds the body length to the resume offset, so 3000 + 7000 gives 10000,
     * or it returns null.
     */
    private fun parseTotal(contentRange: String?, resumeFrom: Long, contentLen: Long?): Long? {
        contentRange?.let { cr ->
            cr.substringAfterLast("/").toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        }
        if (contentLen != null && contentLen > 0L) {
            return if (resumeFrom > 0L) resumeFrom + contentLen else contentLen
        }
        return null
    }
}
