/*
 * Describes one listed item; fileSize stays null unless a size is supplied.
 */
package com.vellaren.client.tool

data class WebDAVEntry(
    val name: String,
    val href: String,
    val rawHref: String,
    val isDirectory: Boolean,
    val fileSize: Long? = null,
)
