/*
 * Lists the kinds of remote source, each with the string kept in records. It also provides an icon
 * lookup and sorts the kinds into protocol mounts and cloud drives.
 */
package com.vellaren.client.model

import com.vellaren.client.R

enum class RemoteSourceType(val value: String) {
    SMB("smb"),
    WEBDAV("webdav"),
    OPDS("opds"),
    ALIYUN("aliyun"),
    BAIDU("baidu");

    fun getListIconRes(): Int = when (this) {
        SMB -> R.drawable.net_smb
        WEBDAV -> R.drawable.net_web
        OPDS -> R.drawable.net_opd
        ALIYUN -> R.drawable.net_al
        BAIDU -> R.drawable.net_bd
    }

    val isProtocolMount: Boolean get() = when (this) {
        SMB, WEBDAV, OPDS -> true
        ALIYUN, BAIDU -> false
    }

    val isImplemented: Boolean get() = when (this) {
        WEBDAV, SMB, OPDS, ALIYUN, BAIDU -> true
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "SMB", an unknown string or null all give null.
         */
        fun from(value: String?): RemoteSourceType? = entries.find { it.value == value }

        val protocolTypes: List<RemoteSourceType> = listOf(WEBDAV, SMB, OPDS)
        val cloudTypes: List<RemoteSourceType> = listOf(BAIDU)
    }
}
