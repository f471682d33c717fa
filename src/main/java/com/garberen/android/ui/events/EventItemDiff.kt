/*
 * Supplies one shared DiffUtil item callback for CalendarEvent lists, letting list adapters match
 * rows by id and then check full equality to compute minimal updates.
 */
package com.garberen.android.ui.events

import androidx.recyclerview.widget.DiffUtil
import com.garberen.android.model.CalendarEvent

internal object EventItemDiff {
    /**
     * Created on the first request and reused for every later call.
     */
    private val diffCallback by lazy { EventDiffCallback() }
    fun getDiffCallback(): DiffUtil.ItemCallback<CalendarEvent> = diffCallback

    /**
     * areItemsTheSame compares only ids, while areContentsTheSame compares whole objects with
     * equals.
     */
    private class EventDiffCallback : DiffUtil.ItemCallback<CalendarEvent>() {
        override fun areItemsTheSame(oldItem: CalendarEvent, newItem: CalendarEvent) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: CalendarEvent, newItem: CalendarEvent) = oldItem == newItem
    }
}
