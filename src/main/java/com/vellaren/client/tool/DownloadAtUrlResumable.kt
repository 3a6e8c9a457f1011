package com.vellaren.client.tool

import com.vellaren.client.R
import java.io.File
import java.net.URL

internal suspend fun downloadAtUrlResumable(
    client: SMBClient,
    url: URL,
    dest: File,
    existingBytes: Long,
    knownTotal: Long?,
    byteProgress: (Long, Long?) -> Unit,
): Result<File> = runCatching {
    // An unmappable URL fails before the client is used. The offset and total pass through
    // unchanged.
    val path = SMBClient.remotePathFromURL(url)
        ?: throw SMBException(SMBClient.msg(R.string.remote_invalid_url))
    client.download(path, dest, existingBytes, knownTotal, byteProgress).getOrThrow()
}
