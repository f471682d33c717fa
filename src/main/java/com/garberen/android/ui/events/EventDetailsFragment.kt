/*
 * Shows one calendar event's details and lets the user RSVP, cancel an RSVP or add the event to
 * the device calendar. onCreate reads two ids from the arguments. onActivityCreated then observes
 * that event through an activity-scoped view model. On each non-null emission, EventObserver
 * rebinds the view and replaces the three nullable action lambdas so they capture that event. The
 * debounced button listeners only invoke those lambdas, so taps before the first event arrives do
 * nothing.
 */
package com.garberen.android.ui.events

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.analytics.EventTracker
import com.garberen.android.model.CalendarEvent
import com.garberen.android.model.GuestOption
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.ScopedFragment
import com.garberen.android.util.loadImage
import com.garberen.android.util.setTextOrHide
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.fragment_event_details.view.*

class EventDetailsFragment : ScopedFragment() {

    override val screenName = "Event Details"

    // Both ids must be set in onCreate before onActivityCreated reads them, and newInstance is
    // what supplies them.
    private lateinit var eventCalendarId: String
    private lateinit var eventId: String
    // Each stays null until EventObserver receives a non-null event, and callers invoke them with
    // ?. so earlier taps are ignored.
    private var onRsvpClicked: (() -> Unit)? = null
    private var onCancelConfirmed: (() -> Unit)? = null
    private var onAddToCalendar: (() -> Unit)? = null

    // Created on first access from the cancel button and reused afterwards; Yes runs whichever
    // cancel action the latest event installed.
    private val confirmCancelDialog by lazy {
        MaterialDialog(requireContext()).apply {
            message(R.string.events_dialog_content_confirm_cancel)
            positiveButton(R.string.yes) { onCancelConfirmed?.invoke() }
            negativeButton(R.string.no)
            show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so this view model is shared with the activity's other fragments
        // and outlives this fragment.
        val viewModel = ViewModelProviders.of(requireActivity()).get(EventCalendarViewModel::class.java)
        // Observed with the view as owner, so a recreated view does not add a second observer.
        viewModel.rsvpSuccess.observe(viewLifecycleOwner, Observer {
            MaterialDialog(requireContext()).apply {
                title(R.string.events_dialog_rsvp_success_title)
                message(R.string.events_dialog_rsvp_success_content)
                positiveButton(R.string.ok)
                show()
            }
        })
        viewModel.findEventLiveData(eventId, eventCalendarId).observe(viewLifecycleOwner, EventObserver(this, viewModel))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if a key is missing; if arguments is null both ids stay unset and
            // reading them later throws UninitializedPropertyAccessException.
            eventCalendarId = it.getString(EVENT_CALENDAR_ID)!!
            eventId = it.getString(EVENT_ID)!!

            // Runs on every onCreate, including when the fragment is recreated.
            EventTracker.trackEventViewed(eventId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.eventDetailsBackButton.setOnClickListener(BackClickListener(this))
        view.eventDetailsRsvpButton.setOnClickListener(RsvpClickListener(this))
        view.eventDetailsCancelButton.setOnClickListener(CancelClickListener(this))
        view.eventDetailsAddToCalendarButton.setOnClickListener(CalendarClickListener(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // All four listeners pass 500L to DebouncedClickListener and only forward the click to the
    // fragment.
    class BackClickListener(
        private val fragment: EventDetailsFragment
    ) : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            fragment.activity?.onBackPressed()
        }
    }

    class RsvpClickListener(
        private val fragment: EventDetailsFragment
    ) : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            fragment.onRsvpClicked?.invoke()
        }
    }

    class CancelClickListener(
        private val fragment: EventDetailsFragment
    ) : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            fragment.confirmCancelDialog.show()
        }
    }

    class CalendarClickListener(
        private val fragment: EventDetailsFragment
    ) : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            fragment.onAddToCalendar?.invoke()
        }
    }

    // Every field is rewritten on each call, so a newer event fully replaces the previous binding.
    // For example, isRsvped true hides the RSVP group and shows the cancel group.
    private fun bindEventDetails(event: CalendarEvent) {
        // Binding is skipped while no view exists.
        val view = view ?: return
        view.eventDetailsImage.loadImage(event.imageUrl)

        view.eventDetailsName.text = event.name
        view.eventDetailsSpotsLeft.setTextOrHide(event.spotsLeft)

        view.eventDetailsRsvpGroup.isVisible = !event.isRsvped
        view.eventDetailsCancelGroup.isVisible = event.isRsvped

        view.eventDetailsDateDisplay.text = event.date
        view.eventDetailsTimeDisplay.text = event.time

        view.eventDetailsLocation.setTextOrHide(event.location)
        // The instructor is formatted only when present; otherwise null reaches setTextOrHide.
        view.eventDetailsInstructor.setTextOrHide(event.instructor?.let { getString(R.string.events_instructor, it) })

        view.eventDetailsPaymentRequiredGroup.isVisible = event.isPaymentRequired

        view.eventDetailsDescriptionText.text = event.description
        view.eventDetailsContactDescriptionText.setTextOrHide(event.contactDescription)
        view.eventDetailsMindbodyLogo.isVisible = event.isMindbody
    }

    private class EventObserver(
        private val fragment: EventDetailsFragment,
        private val viewModel: EventCalendarViewModel
    ) : Observer<CalendarEvent?> {
        override fun onChanged(event: CalendarEvent?) {
            // Null emissions keep the last binding and lambdas unchanged.
            event ?: return
            fragment.bindEventDetails(event)

            // Reassigned on each emission so the action uses the current event; the label lets it
            // return early when the fragment has no view.
            fragment.onRsvpClicked = onRsvpClicked@{
                fragment.view ?: return@onRsvpClicked

                // With no guest options the RSVP is submitted at once with a null option.
                // Otherwise the user picks one in a sheet first.
                if (event.guestOptions == null) {
                    fragment.submitRsvp(viewModel, event, guestOption = null)
                } else {
                    val guestOptionsSheet = GuestOptionsSheet.newInstance()
                    val transaction = fragment.childFragmentManager.beginTransaction()
                    transaction.add(guestOptionsSheet, "guest_options_dialog")
                    // The sheet can only show its options once it has been added
                    transaction.runOnCommit {
                        guestOptionsSheet.showGuestOptions(event.guestOptions) { guestOption ->
                            fragment.submitRsvp(viewModel, event, guestOption)
                            // The sheet closes only after a choice has been passed to submitRsvp.
                            guestOptionsSheet.dismiss()
                        }
                    }
                    transaction.commit()
                }
            }
            fragment.onCancelConfirmed = {
                viewModel.cancelRsvp(event)
            }
            fragment.onAddToCalendar = {
                fragment.addToCalendar(event)
            }
        }
    }

    private fun submitRsvp(viewModel: EventCalendarViewModel, event: CalendarEvent, guestOption: GuestOption?) {
        // Only when both isMindbody and hasPaymentOptions are true does the RSVP go to the
        // activity's payment options; the cast requires the host to be EventsActivity. Any other
        // case submits through the view model.
        if (event.isMindbody && event.hasPaymentOptions) {
            (requireActivity() as EventsActivity).showPaymentOptions(event, guestOption)
        } else {
            viewModel.submitRsvp(event, guestOption)
        }
    }

    private fun addToCalendar(event: CalendarEvent) {

        // Opens a calendar edit screen prefilled as a timed event, passing the .time values of
        // startDate and endDate as begin and end millisecond times.
        Intent(Intent.ACTION_EDIT).apply {
            type = "vnd.android.cursor.item/event"
            putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startDate.time)
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.endDate.time)
            putExtra(CalendarContract.Events.TITLE, event.name)
            putExtra(CalendarContract.Events.DESCRIPTION, event.description)
            putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
            ContextCompat.startActivity(
                requireContext(),
                this,
                null
            )
        }

        // Tracked once the intent has been started, whether or not the user saves the event.
        EventTracker.trackAddToCalendar(event)
    }

    companion object {
        private const val EVENT_CALENDAR_ID: String = "event_calendar_id"
        private const val EVENT_ID = "event_id"

        /**
         * The only place the two id arguments are written; onCreate reads them back with the same
         * keys.
         */
        fun newInstance(eventCalendarId: String, eventId: String): EventDetailsFragment {
            return EventDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(EVENT_CALENDAR_ID, eventCalendarId)
                    putString(EVENT_ID, eventId)
                }
            }
        }
    }
}
