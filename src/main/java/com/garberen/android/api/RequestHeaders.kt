package com.garberen.android.api

import android.content.Context
import androidx.core.content.edit
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import java.util.UUID

/** The headers every backend request carries: this install's id and the stored token, if any. */
class RequestHeaders private constructor() {

    private val prefs
        get() = Application.getInstance().getSharedPreferences("request_headers", Context.MODE_PRIVATE)

    /** A random id made once per install. */
    fun uuid(): String = prefs.getString(KEY_UUID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit { putString(KEY_UUID, it) } }

    fun headers(): Map<String, String> {
        // uuid() stores a new id on first use; later calls return the stored one.
        val headers = mutableMapOf("X-Device-UUID" to uuid())
        // Without a stored token, only X-Device-UUID is sent.
        AppPreferences.getAuthToken()?.let { headers[Api.TOKEN_HEADER] = it }
        return headers
    }

    companion object {
        private const val KEY_UUID = "uuid"

        /**
         * One instance for the process; baseHeaders still builds a fresh map on every read.
         */
        @JvmStatic
        val instance = RequestHeaders()

        @JvmStatic
        val baseHeaders: Map<String, String>
            get() = instance.headers()
    }
}
