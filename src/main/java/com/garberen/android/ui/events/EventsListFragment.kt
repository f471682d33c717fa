/*
 * Shows the events of one event calendar, whose id arrives in the fragment arguments set by
 * newInstance. The RecyclerView is given featuredAdapter, which wraps eventsAdapter and adds an
 * optional featured row. Both adapters are filled from the activity-scoped EventCalendarViewModel
 * once the activity is created. Event clicks from either adapter go to the host activity, which
 * onAttach requires to implement OnEventClickListener; onDetach clears that reference again.
 */
package com.garberen.android.ui.events

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.ScopedFragment
import com.garberen.onelakeplace.R

class EventsListFragment : ScopedFragment() {
    private var listener: OnEventClickListener? = null

    override val screenName: String = "Events List"

    /**
     * The lambda reads listener at click time, so clicks arriving after onDetach are ignored.
     */
    private val eventsAdapter = EventsAdapter { calendarEvent ->
        listener?.onEventClick(calendarEvent)
    }

    /**
     * The first callback comes from the featured row's up button and triggers the activity's back
     * handling.
     */
    private val featuredAdapter = FeaturedEventAdapter(eventsAdapter, {
        activity?.onBackPressed()
    }, { event ->
        listener?.onEventClick(event)
    })


    private lateinit var eventCalendarId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument fails here, before anything reads the lateinit field.
        eventCalendarId = arguments?.getString("event_calendar_id")
            ?: throw IllegalStateException("event_calendar_id not passed")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_event_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(GarbeRenViewIds.eventsListRecycler).adapter = featuredAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so fragments of the same activity share one ViewModel instance.
        val viewModel = ViewModelProviders.of(requireActivity()).get(EventCalendarViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed. Null
        // calendars are skipped, leaving the current rows in place.
        viewModel.getEventCalendar(eventCalendarId).observe(viewLifecycleOwner, Observer { calendar ->
            if (calendar == null) return@Observer
            view?.apply {
                featuredAdapter.setFeaturedEvent(calendar.featuredEvent)
                eventsAdapter.submitList(calendar.events)
                // The empty message depends only on the events list, so it can show even while a
                // featured event is displayed.
                findViewById<TextView>(GarbeRenViewIds.eventsListEmpty).visibility = if (calendar.events.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnEventClickListener) {
            listener = context
        } else {
            throw ClassCastException("$context must implement OnEventClickListener")
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    companion object {
        fun newInstance(eventCalendarId: String): EventsListFragment {
            return EventsListFragment().apply {
                val bundle = Bundle()
                // This key must match the one read in onCreate.
                bundle.putString("event_calendar_id", eventCalendarId)
                arguments = bundle
            }
        }
    }
}
