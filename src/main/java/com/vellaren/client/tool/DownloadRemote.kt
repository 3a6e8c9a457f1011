package com.vellaren.client.tool

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

internal suspend fun downloadRemote(
    client: SMBClient,
    remotePath: String,
    dest: File,
    knownTotal: Long?,
    existingBytes: Long,
    byteProgress: ((Long, Long?) -> Unit)?,
): Result<File> = runCatching {
    val path = WebDAVClient.normalizePath(remotePath)
    client.runCifs { ctx ->
        var total = knownTotal?.takeIf { it > 0L }
        val file = client.openSmbFile(ctx, path)
        dest.parentFile?.mkdirs()
        // A positive total from the caller wins. The remote length is used only otherwise, and a
        // zero length stays unknown.
        if (total == null) total = file.length().takeIf { it > 0L }

        // Resume only from bytes actually present locally; otherwise start over.
        var written = existingBytes.coerceAtLeast(0L)
        if (written > 0L) {
            // Clamp to the local size. Asking to resume at 500 with a 300-byte file resumes at
            // 300.
            written = minOf(written, (if (dest.exists()) dest.length() else 0L))
            if (written <= 0L || !dest.exists()) {
                dest.delete()
                written = 0L
            }
        } else if (dest.exists()) {
            // With no resume offset, any stale partial file is discarded.
            dest.delete()
        }

        if (written <= 0L) {
            file.inputStream.use { input ->
                FileOutputStream(dest).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        byteProgress?.invoke(downloaded, total)
                    }
                }
            }
        } else {
            file.openRandomAccess("r").use { src ->
                src.seek(written)
                RandomAccessFile(dest, "rw").use { dst ->
                    dst.seek(written)
                    val buffer = ByteArray(64 * 1024)
                    // Progress counts from the resume offset, so it reports the file size rather
                    // than this session's bytes.
                    var downloaded = written
                    while (true) {
                        val read = src.read(buffer)
                        if (read <= 0) break
                        dst.write(buffer, 0, read)
                        downloaded += read
                        byteProgress?.invoke(downloaded, total)
                    }
                }
            }
        }

        val doneBytes = if (dest.exists()) dest.length() else 0L
        // The final report uses the real file size. With no known total, that size is also passed
        // as the total.
        byteProgress?.invoke(doneBytes, total ?: doneBytes.takeIf { it > 0L })
        dest
    }
}
