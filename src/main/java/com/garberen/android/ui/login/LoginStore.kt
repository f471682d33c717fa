/*
 * Saves a user ID and a user request ID as nullable strings in private shared preferences, so they
 * persist across app restarts. The getters return null when nothing has been stored.
 */
package com.garberen.android.ui.login

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Persists some data about the user that may be needed.
 */
class LoginStore(context: Context) {

    private val appContext = context.applicationContext
    private val sharedPrefs: SharedPreferences = appContext.getSharedPreferences("login_store_preferences", Context.MODE_PRIVATE)

    fun getUserId() = sharedPrefs.getString(KEY_USER_ID, null)

    fun getUserRequestId() = sharedPrefs.getString(KEY_USER_REQUEST_ID, null)

    /**
     * Passing null removes the key, so getUserId then returns null again.
     */
    fun setUserId(userId: String?) {
        sharedPrefs.edit {
            putString(KEY_USER_ID, userId)
        }
    }

    fun setUserRequestId(userRequestId: String?) {
        sharedPrefs.edit {
            putString(KEY_USER_REQUEST_ID, userRequestId)
        }
    }

    private companion object {
        private const val KEY_USER_ID = "KEY_USER_ID"
        private const val KEY_USER_REQUEST_ID = "KEY_USER_REQUEST_ID"
    }
}
