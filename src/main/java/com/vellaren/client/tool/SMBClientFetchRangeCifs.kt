package com.vellaren.client.tool

suspend fun SMBClient.fetchRangeCifs(
    length: Int,
    remotePath: String,
    offset: Int,
): Result<ByteArray> = runCatching {
    // A non-positive length returns an empty array without opening the file.
    if (length <= 0) return@runCatching ByteArray(0)
    runCifs { context ->
        val path = WebDAVClient.normalizePath(remotePath)
        openSmbFile(context, path).openRandomAccess("r").use { access ->
            access.seek(offset.toLong())
            val buffer = ByteArray(length)
            var total = 0
            // A single read may return fewer bytes than asked, so loop until the buffer is full or
            // the file ends.
            while (total < buffer.size) {
                val n = access.read(buffer, total, buffer.size - total)
                if (n <= 0) break
                total += n
            }
            // Near the end of the file the result is shorter, e.g. 100 bytes asked with 40 left
            // gives 40.
            if (total < buffer.size) buffer.copyOf(total) else buffer
        }
    }
}
