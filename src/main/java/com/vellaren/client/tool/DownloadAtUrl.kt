package com.vellaren.client.tool

import com.vellaren.client.R
import java.io.File
import java.net.URL

internal suspend fun downloadAtUrl(
    client: SMBClient,
    url: URL,
    dest: File,
    onProgress: (Double) -> Unit,
): Result<File> = runCatching {
    // A URL that maps to no remote path fails with a localized message.
    val path = SMBClient.remotePathFromURL(url)
        ?: throw SMBException(SMBClient.msg(R.string.remote_invalid_url))
    client.download(path, dest, onProgress).getOrThrow()
}
