/*
 * Lists entries at a remote path taken from the URL, or else at the logical path resolved against
 * the mount path; any thrown error becomes a failed Result.
 */
package com.vellaren.client.tool

import java.net.URL

suspend fun SMBClient.listAt(url: URL, logicalPath: String): Result<List<WebDAVEntry>> =
    runCatching {
        val remotePath = SMBClient.remotePathFromURL(url)
            ?: WebDAVClient.resolvePath(SMBClient.effectiveMountPath(source), WebDAVClient.normalizePath(logicalPath))
        listByRemotePath(remotePath)
    }
