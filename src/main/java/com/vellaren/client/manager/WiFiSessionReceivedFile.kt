/*
 * Name and size of one file received during a Wi-Fi session.
 */
package com.vellaren.client.manager

data class WiFiSessionReceivedFile(
    val fileName: String,
    val fileSize: Long
)
