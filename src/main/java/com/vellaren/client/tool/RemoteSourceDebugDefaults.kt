/*
 * Defines a record of remote source form fields; values returns null for every source type, so no
 * defaults are supplied.
 */
package com.vellaren.client.tool

import com.vellaren.client.model.RemoteSourceType

object RemoteSourceDebugDefaults {
    data class FormValues(
        val name: String,
        val server: String,
        val username: String,
        val password: String
    )

    fun values(type: RemoteSourceType): FormValues? = null
}
