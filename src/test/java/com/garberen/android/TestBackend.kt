package com.garberen.android

import android.os.Looper
import com.garberen.standin.StandInServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in backend for a test and points the app at it. */
object TestBackend {

    fun start(dataJson: String): StandInServer {
        // FileProvider keeps its roots statically, and each test has its own data folder.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val server = StandInServer.start(dataJson, 0)
        System.setProperty("onelakeplace.baseUrl", server.baseUrl())
        return server
    }

    /** Signs the user in as the app does after a PIN check: a token, then users/current saved. */
    fun signIn(server: StandInServer, userId: String) {
        val token = "token-$userId"
        // Adds the token to the user's existing tokens list, or creates the list with it.
        server.find("users", userId).getAsJsonArray("tokens")?.add(token)
            ?: server.find("users", userId).add("tokens", com.google.gson.JsonArray().apply { add(token) })
        AppPreferences.instance.authToken = token
        val request = Request.Builder().url(server.baseUrl() + "api/users/current").header("X-Mobile-Doorman-Token", token).build()
        // The JSON from users/current is saved as the signed-in user. The !! throws when the
        // response has no body.
        OkHttpClient().newCall(request).execute().use { Application.getInstance().saveFromJson(JSONObject(it.body()!!.string())) }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    fun waitFor(condition: () -> Boolean) {
        // A wall-clock deadline of 5000 ms. The looper is idled before each check so posted work
        // runs first.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Checked after the condition, so a condition met on the last pass still counts. Waits
            // 20 ms between tries.
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }
}
