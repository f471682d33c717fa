/*
 * Feeds a pager with one page per week in the list given to setWeeks, and notifies the pager so
 * the page count updates.
 */
package com.garberen.android.ui.events

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.garberen.android.model.EventWeek

/** The pages of a weekly calendar: one EventWeekFragment per week, by its index. */
class WeekAdapter(fm: FragmentManager, private val eventCalendarId: String) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var weeks: List<EventWeek> = emptyList()

    fun setWeeks(weeks: List<EventWeek>) {
        this.weeks = weeks
        notifyDataSetChanged()
    }

    override fun getCount() = weeks.size

    /**
     * Each page gets only the calendar id and its index. The week list itself sets nothing but the
     * count.
     */
    override fun getItem(position: Int): Fragment = EventWeekFragment.newInstance(eventCalendarId, position)
}
