/*
 * Bundles a refresh token, drive id and user name into one immutable value.
 */
package com.vellaren.client.tool

data class AliyunAuthPack(
    val refreshToken: String,
    val driveId: String,
    val userName: String
)
