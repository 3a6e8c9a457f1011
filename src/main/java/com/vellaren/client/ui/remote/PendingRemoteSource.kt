/*
 * Carries a RemoteSourceRecord between screens inside an Intent: put stores the record as JSON and
 * also stores its username and password as separate extras, and parse rebuilds it. When parsing, a
 * credential found in the separate extras replaces the value from the JSON, and a missing JSON
 * extra yields null.
 */
package com.vellaren.client.ui.remote

import android.content.Intent

import com.google.gson.Gson
import com.vellaren.client.model.RemoteSourceRecord

object PendingRemoteSource {

    fun put(intent: Intent, record: RemoteSourceRecord) {
        intent.putExtra(RemoteBrowseActivity.EXTRA_PENDING_RECORD, Gson().toJson(record))
        record.username?.let { intent.putExtra(EXTRA_USER, it) }
        record.password?.let { intent.putExtra(EXTRA_PASS, it) }
    }

    fun parse(intent: Intent): RemoteSourceRecord? {
        val raw = intent.getStringExtra(RemoteBrowseActivity.EXTRA_PENDING_RECORD) ?: return null
        val record = Gson().fromJson(raw, RemoteSourceRecord::class.java)
        val user = intent.getStringExtra(EXTRA_USER)
        val pass = intent.getStringExtra(EXTRA_PASS)
        return record.copy(
            username = user ?: record.username,
            password = pass ?: record.password
        )
    }

    private const val EXTRA_USER = "pendingUsername"
    private const val EXTRA_PASS = "pendingPassword"
}
