/*
 * Logs event views, calendar adds and deal views or redemptions through the shared Amplitude
 * instance, each with ids and names as JSON properties. DealTracker sends both deal events through
 * one helper, so both carry the same two keys.
 */
package com.garberen.android.analytics

import com.amplitude.api.Amplitude
import com.garberen.android.model.CalendarEvent
import com.garberen.android.model.Deal
import org.json.JSONObject

/** Sends the app's content events to Amplitude (dropped while the SDK has no key). */
object EventTracker {

    fun trackEventViewed(eventId: String) {
        Amplitude.getInstance().logEvent("Viewed Event", JSONObject().put("event_id", eventId))
    }

    fun trackAddToCalendar(event: CalendarEvent) {
        Amplitude.getInstance().logEvent("Added Event To Calendar", JSONObject().put("event_id", event.id).put("event_name", event.name))
    }

    object DealTracker {
        @JvmStatic
        fun trackView(deal: Deal) = track("Viewed Deal", deal)

        @JvmStatic
        fun trackRedemption(deal: Deal) = track("Redeemed Deal", deal)

        /**
         * JSONObject.put drops a key whose value is null, so a deal with a null title is logged
         * without deal_title.
         */
        private fun track(event: String, deal: Deal) {
            Amplitude.getInstance().logEvent(event, JSONObject().put("deal_id", deal.id).put("deal_title", deal.title))
        }
    }
}
