/*
 * Sends a JSON body to an Aliyun Drive API path on the IO dispatcher through
 * AliyunDriveClient.postJSON, passing the optional token along.
 */
package com.vellaren.client.tool

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun postAPI(path: String, token: String?, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
    // Trailing slashes are stripped so a path such as "/x" joins without producing a double slash.
    val base = AliyunDriveConfig.apiBaseURL.trimEnd('/')
    AliyunDriveClient.postJSON("$base$path", token, body)
}
