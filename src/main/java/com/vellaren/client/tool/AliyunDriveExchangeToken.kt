package com.vellaren.client.tool

import com.vellaren.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every failure, including a missing refresh token, becomes a failed Result rather than a throw.
 */
internal suspend fun exchangeTokenResult(code: String): Result<AliyunAuthPack> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().apply {
            put("client_id", AliyunDriveConfig.clientId)
            put("client_secret", AliyunDriveConfig.clientSecret)
            put("grant_type", "authorization_code")
            put("code", code)
            put("redirect_uri", AliyunDriveConfig.redirectURI)
        }
        // The null token means this request carries no bearer token.
        val response = AliyunDriveClient.postJSON(AliyunDriveConfig.oauthTokenURL, null, body)
        // Only refresh_token is required; the other fields pass through even when empty.
        val refresh = response.optString("refresh_token").takeIf { it.isNotEmpty() }
            ?: throw AliyunDriveException(
                AliyunDriveException.Kind.TOKEN_FAILED,
                AliyunDriveClient.msg(R.string.remote_aliyun_token_failed),
            )
        AliyunDriveClient.resolveAuthPack(
            refresh = refresh,
            access = response.optString("access_token"),
            driveId = response.optString("default_drive_id"),
            userName = AliyunDriveClient.displayName(response),
        )
    }
}
