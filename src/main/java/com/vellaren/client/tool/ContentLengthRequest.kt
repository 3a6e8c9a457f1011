package com.vellaren.client.tool

import java.net.URL

/**
 * A URL without a remote path yields a successful null, not a failure.
 */
internal suspend fun requestContentLength(client: SMBClient, url: URL): Result<Int?> = runCatching {
    SMBClient.remotePathFromURL(url)?.let { client.contentLength(it).getOrThrow() }
}
