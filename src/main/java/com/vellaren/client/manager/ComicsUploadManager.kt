/*
 * Sends a list of comic names to the server through CartoonRequest and reports through the
 * callback whether the request succeeded, skipping the request for an empty list.
 */
package com.vellaren.client.manager

import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType

object ComicsUploadManager {
    fun addComicsRecord(comicNameList: List<String>, callback: (Boolean) -> Unit) {
        // Nothing to upload counts as success
        if (comicNameList.isEmpty()) {
            callback(true)
            return
        }
        val map = mapOf(
            "comicNameList" to comicNameList
        )
        CartoonRequest.addComicsRecord(map) {
            // Any response type other than API_SUCCESS is reported as false.
            callback(it.responseType == ResponseType.API_SUCCESS)
        }
    }
}
