/*
 * Shows one event calendar laid out by week: a featured-event banner above a pager of week pages,
 * plus an empty-state label. The calendar id comes from the arguments set by newInstance and is
 * read in onCreate, before anything touches the lazily built week adapter. Once the activity
 * exists, the fragment observes the calendar in an activity-scoped view model. On each non-null
 * value it fills or hides the banner, swaps the stored click action and hands the weeks to the
 * adapter. Banner and up-button taps go through debounced listeners that call back into the
 * fragment, and the week-header callbacks move the pager one page either way.
 */
package com.garberen.android.ui.events

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.EventCalendar
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.ScopedFragment
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R

class WeeklyEventsFragment : ScopedFragment(), EventWeekFragment.OnWeekHeaderInteractionListener {
    override val screenName = "Events List"

    /**
     * Host activity, set in onAttach and cleared in onDetach; banner clicks reach no one while it
     * is null.
     */
    private var listener: OnEventClickListener? = null

    // Action run when the featured event view is clicked; null when there is no featured event
    private var featuredClickAction: (() -> Unit)? = null

    /**
     * Assigned in onCreate; reading it earlier, including through weekAdapter, throws because a
     * lateinit property is uninitialized.
     */
    private lateinit var eventCalendarId: String

    /**
     * First accessed in onViewCreated, after onCreate has set eventCalendarId;
     * childFragmentManager makes the week pages children of this fragment.
     */
    private val weekAdapter by lazy {
        WeekAdapter(childFragmentManager, eventCalendarId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id fails at once with IllegalStateException instead of leaving the lateinit
        // unset.
        this.eventCalendarId = arguments?.getString("event_calendar_id")
                ?: error("event_calendar_id not passed")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_weekly_event_list, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so fragments of the same activity get the same view model
        // instance.
        val eventCalendarViewModel = ViewModelProviders.of(requireActivity()).get(EventCalendarViewModel::class.java)
        val eventLiveData = eventCalendarViewModel.getEventCalendar(eventCalendarId)
        // Bound to viewLifecycleOwner so updates stop when the view is destroyed and a recreated
        // view registers its own observer.
        eventLiveData.observe(viewLifecycleOwner, Observer<EventCalendar?> { eventCalendar ->
            if (eventCalendar == null) {
                // A null value is ignored, and the screen keeps whatever it last showed.
                return@Observer
            }

            // The observer is bound to the view, so a view is there; skip the update otherwise.
            val view = view ?: return@Observer
            if (!eventCalendar.isWeeklyView) {
                // Only weekly-view calendars are accepted here; any other calendar crashes with
                // IllegalStateException.
                error("EventCalendar is not a weeklyView calendar")
            }

            val featuredEvent = eventCalendar.featuredEvent
            if (featuredEvent != null) {
                with(view.findViewById<View>(GarbeRenViewIds.featuredEventView)) {
                    isVisible = true
                }
                view.findViewById<TextView>(GarbeRenViewIds.featuredEventNameText).text = featuredEvent.name
                view.findViewById<TextView>(GarbeRenViewIds.featuredEventTimeLocationText).text = featuredEvent.timeAndLocation
                with(view.findViewById<ImageView>(GarbeRenViewIds.featuredEventImage)) {
                    loadImage(featuredEvent.imageUrl)
                }

                // The lambda captures this featuredEvent, so each update replaces it and the
                // banner opens the latest one.
                setFeaturedClickAction {
                    listener?.onEventClick(featuredEvent)
                }
            } else {
                view.findViewById<View>(GarbeRenViewIds.featuredEventView).isGone = true
                // Clearing the action makes a click on the hidden banner do nothing.
                setFeaturedClickAction(null)
            }

            weekAdapter.setWeeks(eventCalendar.weeks)

            // Driven by the full event list, not the weeks: a calendar with weeks but no events
            // still shows the label.
            view.findViewById<TextView>(GarbeRenViewIds.weeklyEventsListEmpty).isVisible =
                    eventCalendar.events.isEmpty()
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener keeps the fragment rather than the action, so it reads featuredClickAction
        // at click time and sees later replacements.
        view.findViewById<View>(GarbeRenViewIds.featuredEventView).setOnClickListener(FeaturedClickListener(this))
        view.findViewById<ViewPager>(GarbeRenViewIds.weeklyEventsWeekViewPager).adapter = weekAdapter
        view.findViewById<ImageButton>(GarbeRenViewIds.featuredEventUpButton).setOnClickListener(UpButtonClickListener(this))
    }

    private fun setFeaturedClickAction(action: (() -> Unit)?) {
        featuredClickAction = action
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPreviousWeekClicked() {
        val view = this.view ?: return
        val currentItem = view.findViewById<ViewPager>(GarbeRenViewIds.weeklyEventsWeekViewPager).currentItem
        // At page 0 this asks for page -1, which ViewPager clamps back to 0, so the pager stays
        // put.
        view.findViewById<ViewPager>(GarbeRenViewIds.weeklyEventsWeekViewPager).setCurrentItem(currentItem - 1, true)
    }

    override fun onNextWeekClicked() {
        val view = this.view ?: return
        val currentItem = view.findViewById<ViewPager>(GarbeRenViewIds.weeklyEventsWeekViewPager).currentItem
        view.findViewById<ViewPager>(GarbeRenViewIds.weeklyEventsWeekViewPager).setCurrentItem(currentItem + 1, true)
    }

    /**
     * Supplies the event_calendar_id argument that onCreate requires.
     */
    companion object Factory {
        fun newInstance(eventCalendarId: String): WeeklyEventsFragment {
            return WeeklyEventsFragment().apply {
                arguments = Bundle().apply {
                    putString("event_calendar_id", eventCalendarId)
                }
            }
        }
    }

    private class FeaturedClickListener(private val fragment: WeeklyEventsFragment): DebouncedClickListener(500) {
        override fun onDebouncedClick(v: View) {
            // Runs whatever action is current when the tap arrives; with no featured event it is
            // null and nothing happens.
            fragment.featuredClickAction?.invoke()
        }
    }

    private class UpButtonClickListener(private val fragment: WeeklyEventsFragment): DebouncedClickListener(500) {
        override fun onDebouncedClick(v: View) {
            // Once the fragment is detached, activity is null and the tap is ignored.
            fragment.activity?.onBackPressed()
        }
    }
}
