/*
 * Keeps the signed-in consumer's profile in a shared field and refreshes it from the server.
 * fetchConsumerInfo skips the request when there is no session token and reports null on any
 * non-success response. Otherwise it replaces consumerInfo, may show the beginner guide, and
 * passes the new model to the callback.
 */
package com.vellaren.client.tool

import android.app.Activity

import com.vellaren.client.model.ConsumerInfoModel
import com.vellaren.client.network.ApiSession
import com.vellaren.client.network.CartoonRequest
import com.vellaren.client.network.ResponseType

object ConsumerInfoManager {
    var consumerInfo: ConsumerInfoModel = ConsumerInfoModel()

    fun fetchConsumerInfo(activity: Activity? = null, callback: ((ConsumerInfoModel?) -> Unit)? = null) {
        // With no token the callback gets null at once, and the stored consumerInfo stays as it
        // was.
        if (ApiSession.token.isEmpty()) {
            callback?.invoke(null)
            return
        }
        CartoonRequest.getConsumerInfo { response ->
            if (response.responseType != ResponseType.API_SUCCESS) {
                callback?.invoke(null)
                return@getConsumerInfo
            }
            // The field is replaced before the guide check, so anything read during that check
            // already sees the new profile.
            consumerInfo = ConsumerInfoModel.fromJson(response.json)
            if (activity != null) {
                BeginnerGuideStore.tryPresentIfNeeded(activity)
            }
            callback?.invoke(consumerInfo)
        }
    }
}
