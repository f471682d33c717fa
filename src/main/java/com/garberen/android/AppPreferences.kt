/*
 * Reads and writes the auth token and per-page visited flags straight through the private
 * "app_preferences" store, so every instance sees the same values.
 */
package com.garberen.android

import android.content.Context
import androidx.core.content.edit

/** The app's own settings: the auth token and the pages the user has seen. */
class AppPreferences private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_AUTH_TOKEN, value) }

    /**
     * A page's flag lives under "visited_" plus its name, so "home" uses "visited_home"; a page
     * never marked reads false.
     */
    fun isPageVisited(name: String) = prefs.getBoolean(KEY_VISITED + name, false)

    fun markPageVisited(name: String) = prefs.edit { putBoolean(KEY_VISITED + name, true) }

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_VISITED = "visited_"

        /**
         * Each read builds a new wrapper, which works only after Application.onCreate has set the
         * instance.
         */
        @JvmStatic
        val instance
            get() = AppPreferences(Application.getInstance())

        fun getAuthToken() = instance.authToken
    }
}
