/*
 * Shows one event calendar and its events in a single fragment container, driven by
 * EventCalendarViewModel. onCreate reads the calendar id, and optionally an event id, from the
 * intent and starts observing. Each calendar emission either opens the linked event or adds the
 * weekly or list view, and event clicks open a payment-required web page or the event details.
 * showPaymentOptions opens a purchase sheet whose selection submits the RSVP; the view model's
 * completion and error events then close or adjust that sheet.
 */
package com.garberen.android.ui.events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garberen.android.model.CalendarEvent
import com.garberen.android.model.GuestOption
import com.garberen.android.model.messagable.EventMessagable
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsArguments
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsFragment
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.SentryLogger
import com.garberen.android.util.toastNetworkError
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_events.eventsLoading

class EventsActivity : BrandedActivity(), OnEventClickListener {
  override val screenName = ""

  override fun shouldTrackScreen(): Boolean = false

  /**
   * Set in onCreate before observeData runs; when the extra is missing the activity finishes
   * before any use.
   */
  private lateinit var eventCalendarId: String

  private val viewModel: EventCalendarViewModel by lazy {
    ViewModelProviders.of(this).get(EventCalendarViewModel::class.java)
  }

  /**
   * Both builders write the extra keys that onCreate reads; the second also sets the event id,
   * which makes the activity open that event directly.
   */
  companion object IntentBuilder {
    fun newIntent(context: Context, eventCalendarId: String) = Intent(context, EventsActivity::class.java)
      .putExtra("md.extras.event_calendar_id", eventCalendarId)

    fun newIntent(context: Context, eventMessagable: EventMessagable): Intent = Intent(context, EventsActivity::class.java)
      .putExtra("md.extras.event_calendar_id", eventMessagable.eventCalendarId)
      .putExtra("md.extras.event_id", eventMessagable.messagableId)
  }

  private fun showEvent(calendarEvent: CalendarEvent) {
    // Payment-required events with a message show it in a web view instead of the details; a
    // required payment with a null or empty message falls through to the details screen.
    if (calendarEvent.isPaymentRequired && !calendarEvent.paymentRequiredMessage.isNullOrEmpty()) {
      val fragment = WebViewFragment.newInstance(calendarEvent.paymentRequiredMessage, "Event Payment Required Nonmember")
      supportFragmentManager.beginTransaction()
        .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENT_PAYMENT_REQUIRED")
        .addToBackStack("event_payment_required")
        .commit()
    } else {
      val fragment = EventDetailsFragment.newInstance(eventCalendarId, calendarEvent.id)
      supportFragmentManager.beginTransaction()
        .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENT_DETAILS")
        .addToBackStack("event_details")
        .commit()
    }
  }

  override fun onBackPressed() {
    // Back first steps through the payment-required web view's own history; with one back stack
    // entry left the activity finishes, since popping it would leave the container empty.
    val webView = supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT_REQUIRED") as? WebViewFragment
    if (webView != null && webView.canGoBack()) {
      webView.goBack()
    } else if (supportFragmentManager.backStackEntryCount == 1) {
      finish()
    } else {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_events)

    // A missing or non-string calendar id is logged and ends the activity, since the view model
    // request and every fragment need it.
    val calendarId = intent?.extras?.get("md.extras.event_calendar_id") as? String
    if (calendarId == null) {
      SentryLogger.log("${EventsActivity::class.java.simpleName} started with invalid or missing extra md.extras.event_calendar_id", "error")
      finish()
      return
    }
    eventCalendarId = calendarId

    val eventId = intent?.extras?.getString("md.extras.event_id", null)
    observeData(eventCalendarId, eventId)
  }

  private fun observeData(eventCalendarId: String, eventId: String?) {
    viewModel.loading.observe(this, Observer { loading ->
      eventsLoading.visibility = when {
        loading == true -> View.VISIBLE
        else -> View.GONE
      }
    })

    viewModel.errorMessage.observe(this, Observer { error ->
      toastNetworkError(error)

      // On any error, an open payment sheet (tag FRAG_TAG_EVENT_PAYMENT, distinct from the
      // payment-required web view's tag) gets allowPaymentSheetCancel called.
      val fragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT") as? PurchaseOptionsFragment
      fragment?.allowPaymentSheetCancel()
    })

    viewModel.rsvpCompleted.observe(this, Observer {
      // Closes the payment sheet after a successful RSVP; nothing happens if none is open.
      supportFragmentManager
        .findFragmentByTag("FRAG_TAG_EVENT_PAYMENT")
        ?.let {
          supportFragmentManager
            .beginTransaction()
            .remove(it)
            .commit()
        }
    })

    viewModel.getEventCalendar(eventCalendarId).observe(this, Observer { calendar ->
      calendar ?: return@Observer

      // This observer runs again whenever the calendar or the RSVP map changes, so a direct-link
      // launch adds its screen only while none is shown; an event id that is not in the calendar
      // shows nothing.
      if (eventId != null) {
        if (supportFragmentManager.backStackEntryCount == 0) showEvent(
          calendar.events.firstOrNull { it.id == eventId } ?: return@Observer
        )
        return@Observer
      }

      val fragment: Fragment
      // Reusing a fragment found by tag, and adding it only when not yet added, keeps repeated
      // emissions, including those caused by RSVP changes, from stacking copies of the list.
      if (calendar.isWeeklyView) {
        fragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_WEEKLY_EVENTS_LIST")
          ?: WeeklyEventsFragment.newInstance(eventCalendarId)

        if (!fragment.isAdded) {
          supportFragmentManager.beginTransaction()
            .add(R.id.eventsContent, fragment, "FRAG_TAG_WEEKLY_EVENTS_LIST")
            .addToBackStack("weekly_event_list")
            .commit()
        }
      } else {
        fragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENTS_LIST")
          ?: EventsListFragment.newInstance(eventCalendarId)

        if (!fragment.isAdded) {
          supportFragmentManager.beginTransaction()
            .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENTS_LIST")
            .addToBackStack("event_list")
            .commit()
        }
      }
    })
  }

  override fun onEventClick(event: CalendarEvent) {
    showEvent(event)
  }

  /**
   * The guest option passed in is captured by the sheet's callback and sent together with the
   * purchase option picked there; the result comes back through rsvpCompleted or errorMessage.
   */
  fun showPaymentOptions(
    event: CalendarEvent,
    guestOption: GuestOption?
  ) {
    // Null when the event has no instructor, and passed as null for the sheet's third line.
    val instructor = event.instructor?.let {
      getString(R.string.events_instructor, it)
    }

    val args = PurchaseOptionsArguments(
      purchaseOptions = event.purchaseOptions,
      screenName = "Event Payment",
      purchaseType = R.string.purchase_options_price_display_event,
      line1 = event.name,
      line2 = event.date,
      line3 = instructor,
      paymentMethod = event.paymentMethod,
      completeAction = R.string.bs_payment_button_rsvp
    )
    val fragment = PurchaseOptionsFragment.newInstance(args)
      .apply {
        onPurchaseOptionSelected = {
          this@EventsActivity.viewModel.submitRsvp(event, guestOption, it)
        }
      }

    supportFragmentManager.beginTransaction()
      .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENT_PAYMENT")
      .addToBackStack("event_payment")
      .commit()
  }
}
