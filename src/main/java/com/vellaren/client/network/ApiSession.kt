/*
 * Persists the session token in private SharedPreferences. init must receive a Context before
 * token is read or written.
 */
package com.vellaren.client.network

import android.content.Context

object ApiSession {

    private const val PREFS = "api_session"
    private const val KEY_TOKEN = "token"

    /** 应用级 Context，由 [init] 设置，用于 token 的持久化读写。 */
    private lateinit var app: Context

    fun init(context: Context) {
        app = context.applicationContext
    }

    /**
     * Each access goes to SharedPreferences. apply updates memory at once and writes to disk in
     * the background.
     */
    var token: String
        get() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "") ?: ""
        set(value) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, value).apply()
        }
}
