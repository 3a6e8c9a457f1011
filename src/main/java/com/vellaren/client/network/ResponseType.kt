/*
 * Outcome kinds for ApiResponse. Requests set ERROR when they are refused or fail locally.
 */
package com.vellaren.client.network

enum class ResponseType { API_SUCCESS, API_ERROR, ERROR }
