/*
 * Exception with an optional numeric code that defaults to 0.
 */
package com.vellaren.client.tool

class WebDAVException(
    val code: Int = 0,
    message: String,
) : Exception(message)
