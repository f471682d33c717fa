package com.garberen.android

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.garberen.android.model.Building
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.User
import com.garberen.android.ui.login.AuthenticateActivity
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.android.util.GsonProvider
import com.garberen.android.util.toast
import com.jakewharton.threetenabp.AndroidThreeTen
import org.json.JSONObject

/**
 * The app's process-wide state: the signed-in user and their building, both rebuilt from the last
 * `users/current` body, which is kept so a restart starts from it.
 */
class Application : android.app.Application() {

    /** The backend's root, ending in "/"; set with the system property "onelakeplace.baseUrl". */
    val baseUrl: String
        get() = System.getProperty("onelakeplace.baseUrl", "http://localhost:3000/")

    /**
     * Set only by load; reading it before any user body was stored or saved throws.
     */
    lateinit var currentUser: User
        private set

    lateinit var currentBuilding: Building
        private set

    /** The move-in report being gone through, as the server last returned it. */
    var moveInReport: MoveInReport? = null

    private val userStore by lazy { getSharedPreferences("current_user", Context.MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        // Set first, so getInstance and AppPreferences.instance work for everything after it, the
        // restore below included.
        instance = this
        AndroidThreeTen.init(this)
        // With no stored body, currentUser stays unset until saveFromJson.
        userStore.getString(KEY_USER_JSON, null)?.let { load(JSONObject(it)) }
    }

    /** Takes the body of `users/current` as the current user and building. */
    fun saveFromJson(json: JSONObject) {
        // Parsed before storing, so a body without "user" throws and the stored copy is left as it
        // was.
        load(json)
        userStore.edit { putString(KEY_USER_JSON, json.toString()) }
    }

    private fun load(json: JSONObject) {
        val gson = GsonProvider.gson
        currentUser = gson.fromJson(json.getJSONObject("user").toString(), User::class.java)
        // optJSONObject gives null when "building" is missing or not an object; a Building is then
        // read from "{}".
        currentBuilding = gson.fromJson(json.optJSONObject("building")?.toString() ?: "{}", Building::class.java)
    }

    /** Forgets the token and the user, and goes back to the sign-in screen. */
    fun signOut() {
        // From here on, RequestHeaders sends only the device id.
        AppPreferences.instance.authToken = null
        // Only the stored copy goes; currentUser and currentBuilding keep their values in memory,
        // and a restart has no user.
        userStore.edit { clear() }
        startActivity(AuthenticateActivity.createIntent(this))
    }

    fun emptyCacheFolder() {
        // listFiles gives null when the folder can't be listed, and then nothing is deleted.
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * True when every permission is granted; otherwise asks for them, first showing the rationale
     * when the system says one is due, and returns false.
     */
    fun hasPermissionsOrRequest(activity: Activity, permissions: Array<String>, @StringRes rationale: Int, requestCode: Int): Boolean {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        // One permission calling for a rationale is enough to show it, and the request still goes
        // out straight after.
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            activity.toast(rationale)
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
        return false
    }

    companion object {
        private const val KEY_USER_JSON = "user_json"
        private lateinit var instance: Application

        @JvmStatic
        fun getInstance() = instance

        /** The current building, whose settings hold the authorized entrants' terms. */
        @JvmStatic
        fun getContainer() = instance.currentBuilding

        /** Returns to the home screen, which shows the message in a snackbar, and closes the activity. */
        @JvmStatic
        fun showMessage(activity: Activity, @StringRes msgRes: Int) {
            // The activity is finished right after, so going back does not return to it.
            activity.startActivity(HomeScreenActivity.createIntent(activity, msgRes))
            activity.finish()
        }
    }
}
