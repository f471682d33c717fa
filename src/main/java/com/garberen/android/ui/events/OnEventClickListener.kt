/*
 * Click callback for a chosen event; EventsListFragment's host must implement it.
 */
package com.garberen.android.ui.events

import com.garberen.android.model.CalendarEvent

interface OnEventClickListener {
    fun onEventClick(event: CalendarEvent)
}
