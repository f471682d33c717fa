/*
 * Fetches one event calendar and adds or removes the user's RSVP to an event. instance() builds
 * all three calls on Api's shared Retrofit and client, so each call carries the base headers.
 */
package com.garberen.android.api.events

import com.garberen.android.api.Api
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.EventCalendar
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** Event calendars and the signed-in user's RSVPs. */
interface EventsApi {

    @GET("event_calendars/{id}")
    fun fetchEventCalendar(@Path("id") eventCalendarId: String): Call<EventCalendarResponse>

    /** Null options are left out of the form. */
    @FormUrlEncoded
    @POST("events/{id}/rsvp")
    fun createRsvp(
        @Path("id") id: String,
        @Field("guest_option_id") guestOptionId: String?,
        @Field("purchase_option_id") purchaseOptionId: String?
    ): Call<SuccessResponse>

    /**
     * Uses the same path as createRsvp; only the DELETE method marks this call as a removal.
     */
    @DELETE("events/{id}/rsvp")
    fun destroyRsvp(@Path("id") id: String): Call<SuccessResponse>

    /**
     * A body without eventCalendar parses to a null calendar, not to a failure.
     */
    data class EventCalendarResponse(val eventCalendar: EventCalendar? = null)

    companion object {
        fun instance(): EventsApi = Api.retrofit().create(EventsApi::class.java)
    }
}
