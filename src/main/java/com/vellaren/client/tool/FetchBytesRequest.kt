package com.vellaren.client.tool

import com.vellaren.client.R
import java.net.URL

internal suspend fun fetchBytesFromUrl(client: SMBClient, url: URL): Result<ByteArray> = runCatching {
    val path = SMBClient.remotePathFromURL(url)
        ?: throw SMBException(SMBClient.msg(R.string.remote_invalid_url))
    // getOrThrow turns the client's failure into this call's failed Result.
    client.fetchBytes(path).getOrThrow()
}
