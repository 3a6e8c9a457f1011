package com.vellaren.client.tool

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun contentLengthResult(url: URL, client: AliyunDriveClient): Result<Int?> = withContext(Dispatchers.IO) {
    runCatching {
        // Unparseable URLs and the root folder give success(null), with no token fetch or request.
        val pair = AliyunDriveClient.parseListURL(url)
            ?: return@withContext Result.success(null)
        if (pair.second == "root") return@withContext Result.success(null)
        val token = client.withAccessToken().getOrThrow()
        client.requestFileInfo(pair.first, pair.second, token)
    }
}
