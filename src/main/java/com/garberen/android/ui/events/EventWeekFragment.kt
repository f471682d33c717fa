/*
 * Shows one week of a weekly event calendar, chosen by index from the calendar held by the
 * activity-scoped EventCalendarViewModel. newInstance stores the calendar id and week index as
 * arguments. onViewCreated wires the chevrons to the parent fragment, then observes the calendar
 * and refills the header, the list and the empty view each time it changes.
 */
package com.garberen.android.ui.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.util.ScopedFragment
import com.garberen.onelakeplace.R

/**
 * One week of a weekly calendar: its heading with previous/next chevrons (handled by the parent
 * fragment) and its events; taps go to the activity's OnEventClickListener.
 */
class EventWeekFragment : ScopedFragment() {
    /**
     * The parent fragment must implement this, because onViewCreated casts to it unchecked and
     * throws otherwise.
     */
    interface OnWeekHeaderInteractionListener {
        fun onPreviousWeekClicked()
        fun onNextWeekClicked()
    }

    override val screenName = "Events Week"

    /**
     * Taps are dropped without notice when the host activity doesn't implement
     * OnEventClickListener.
     */
    private val eventsAdapter = EventsAdapter { event -> (activity as? OnEventClickListener)?.onEventClick(event) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_event_week, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listener = parentFragment as OnWeekHeaderInteractionListener
        view.findViewById<View>(R.id.weekChevronLeft).setOnClickListener { listener.onPreviousWeekClicked() }
        view.findViewById<View>(R.id.weekChevronRight).setOnClickListener { listener.onNextWeekClicked() }
        view.findViewById<RecyclerView>(R.id.weekEventsRecycler).adapter = eventsAdapter

        // Scoped to the activity, so every week page of that activity gets the same view model.
        val viewModel = ViewModelProviders.of(requireActivity()).get(EventCalendarViewModel::class.java)
        // A null calendar or a week index past the end of the list leaves the page as it was; for
        // example, index 5 of a four-week calendar shows nothing new.
        viewModel.getEventCalendar(requireArguments().getString(EVENT_CALENDAR_ID)!!).observe(viewLifecycleOwner, Observer { calendar ->
            val week = calendar?.weeks?.getOrNull(requireArguments().getInt(WEEK)) ?: return@Observer
            view.findViewById<TextView>(R.id.weekHeaderText).text = week.name
            eventsAdapter.submitList(week.events)
            view.findViewById<View>(R.id.weekEmpty).isVisible = week.events.isEmpty()
        })
    }

    companion object {
        private const val EVENT_CALENDAR_ID = "event_calendar_id"
        private const val WEEK = "week"

        /**
         * The week is a zero-based index into the calendar's weeks.
         */
        fun newInstance(eventCalendarId: String, week: Int) = EventWeekFragment().apply {
            arguments = Bundle().apply {
                putString(EVENT_CALENDAR_ID, eventCalendarId)
                putInt(WEEK, week)
            }
        }
    }
}
