/*
 * Groups a refresh token, access token, expiry and user name.
 */
package com.vellaren.client.tool

data class BaiduAuthPack(
    val refreshToken: String,
    val accessToken: String,
    val expiresIn: Int,
    val userName: String,
)
