package com.vellaren.client.tool

import com.vellaren.client.R
import java.net.URL

suspend fun SMBClient.fetchRangeFromUrl(
    url: URL,
    offset: Int,
    length: Int,
): Result<ByteArray> = runCatching {
    // An unparseable URL fails the Result with SMBException before any read.
    val remotePath = SMBClient.remotePathFromURL(url)
        ?: throw SMBException(SMBClient.msg(R.string.remote_invalid_url))
    fetchRange(remotePath, offset, length).getOrThrow()
}
