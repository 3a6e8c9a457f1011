/*
 * Endpoints, redirect and scope for the Aliyun Drive OAuth flow and open API; postAPI builds
 * request URLs by appending a path to apiBaseURL.
 */
package com.vellaren.client.tool

object AliyunDriveConfig {
    const val clientId = ""
    const val clientSecret = ""
    const val redirectURI = "vellaren://aliyun/callback"
    const val oauthTokenURL = "https://openapi.alipan.com/oauth/access_token"
    const val oauthAuthorizeURL = "https://openapi.alipan.com/oauth/authorize"
    const val apiBaseURL = "https://openapi.alipan.com"
    const val scheme = "iseecartoonali"
    const val scope = "user:base,file:all:read"
}
