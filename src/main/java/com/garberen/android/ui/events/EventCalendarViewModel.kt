/*
 * Fetches one event calendar over the network and tracks RSVP changes made during this session,
 * exposing both as LiveData. getEventCalendar returns a mediator that re-emits on a calendar load
 * or an RSVP change. findEventLiveData maps that stream to a single event with the local RSVP
 * state laid over the server value. submitRsvp and cancelRsvp record successful changes into the
 * RSVP map and report failures through errorMessage.
 */
package com.garberen.android.ui.events

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.events.EventsApi
import com.garberen.android.api.events.EventsApi.EventCalendarResponse
import com.garberen.android.model.CalendarEvent
import com.garberen.android.model.EventCalendar
import com.garberen.android.model.GuestOption
import com.garberen.android.model.PurchaseOption
import com.garberen.android.util.SingleLiveEvent
import com.garberen.android.util.errorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventCalendarViewModel : ViewModel() {
  private val eventsApi: EventsApi by lazy { EventsApi.instance() }

  /**
   * Set with the server's error text on an unsuccessful response, and with null when the request
   * itself fails.
   */
  val errorMessage = SingleLiveEvent<String?>()
  /**
   * Both fire together after a successful RSVP submit; cancelling fires neither.
   */
  val rsvpSuccess = SingleLiveEvent<Any?>()
  val rsvpCompleted = SingleLiveEvent<Any?>()

  private val isLoading = MutableLiveData<Boolean>().apply { value = false }
  private val loadedCalendar = MutableLiveData<EventCalendar>()
  /**
   * Event id mapped to the RSVP state recorded after a successful submit (true) or cancel (false);
   * entries override the fetched calendar's values and are never removed.
   */
  private val rsvps = MutableLiveData<Map<String, Boolean>>()

  val loading: LiveData<Boolean>
    get() = isLoading

  init {
    rsvps.value = mapOf()
  }

  /**
   * Emits the event with the given id from its calendar, with any local RSVP change applied.
   */
  fun findEventLiveData(eventId: String, eventCalendarId: String): LiveData<CalendarEvent?> {
    return Transformations.map(getEventCalendar(eventCalendarId)) { calendar ->
      calendar
        ?.events
        ?.find { it.id == eventId }
        ?.let { event ->
          val rsvpValue = rsvps.value
          // A local entry wins over the server flag: after an RSVP to event "e1" succeeds, rsvps
          // holds e1 to true and the copy reports true whatever the fetched calendar said; with no
          // entry the fetched value stays.
          event.copy(isRsvped = rsvpValue?.get(eventId) ?: event.isRsvped)
        }
    }
  }

  fun getEventCalendar(eventCalendarId: String): LiveData<EventCalendar?> {
    // A fetch starts only when no calendar is loaded or a different one is; asking again for the
    // loaded id reuses it without a request.
    if (loadedCalendar.value?.id != eventCalendarId) {
      isLoading.value = true
      eventsApi.fetchEventCalendar(eventCalendarId)
        .enqueue(object : Callback<EventCalendarResponse> {
          override fun onResponse(call: Call<EventCalendarResponse>, response: Response<EventCalendarResponse>) {
            isLoading.value = false
            val eventCalendar = response.body()?.eventCalendar
            if (response.isSuccessful && eventCalendar != null) {
              loadedCalendar.value = eventCalendar
            } else {
              errorMessage.value = response.errorMessage()
            }
          }

          override fun onFailure(call: Call<EventCalendarResponse>, t: Throwable) {
            isLoading.value = false
            errorMessage.value = null
          }
        })
    }

    // Each call returns a new mediator; the second source re-emits the current calendar unchanged
    // whenever the RSVP map changes, so mapped observers such as findEventLiveData reapply the
    // overrides.
    return MediatorLiveData<EventCalendar?>().apply {
      addSource(loadedCalendar) { value = it }
      addSource(rsvps) { value = loadedCalendar.value }
    }
  }

  fun submitRsvp(event: CalendarEvent, guestOption: GuestOption? = null, purchaseOption: PurchaseOption? = null) {
    eventsApi
      .createRsvp(
        id = event.id,
        guestOptionId = guestOption?.id,
        purchaseOptionId = purchaseOption?.id
      )
      .enqueue(object : Callback<SuccessResponse> {
        override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
          if (response.isSuccessful) {
            rsvps.apply {
              // Adding a pair builds a new map, so the assignment notifies observers; a repeated
              // id replaces its earlier entry.
              value = value.orEmpty() + mapOf(event.id to true)
            }
            rsvpSuccess.value = Unit
            rsvpCompleted.value = Unit
          } else {
            errorMessage.value = response.errorMessage()
          }
        }

        override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
          errorMessage.value = null
        }
      })
  }

  fun cancelRsvp(event: CalendarEvent) {
    eventsApi
      .destroyRsvp(event.id)
      .enqueue(object : Callback<SuccessResponse> {
        override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
          if (response.isSuccessful) {
            rsvps.apply {
              value = value.orEmpty() + mapOf(event.id to false)
            }
          } else {
            errorMessage.value = response.errorMessage()
          }
        }

        override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
          errorMessage.value = null
        }
      })
  }
}
