package com.garberen.android.analytics

import com.amplitude.api.Amplitude
import org.json.JSONObject

/**
 * Sends the app's analytics events to Amplitude. The SDK is never initialised with a key here,
 * so it drops them.
 */
object AmplitudeTracker {

    @JvmStatic
    fun trackScreenView(name: String) = track("Viewed Screen", "screen_name" to name)

    @JvmStatic
    fun trackBulletinReply(postId: String) = track("Replied To Bulletin Post", "post_id" to postId)

    /**
     * Every event carries exactly one property, e.g. "screen_name" to "Market" gives
     * {"screen_name":"Market"}.
     */
    private fun track(event: String, property: Pair<String, String>) {
        Amplitude.getInstance().logEvent(event, JSONObject().put(property.first, property.second))
    }
}
