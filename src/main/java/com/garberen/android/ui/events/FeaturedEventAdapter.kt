/*
 * Places an optional featured-event header above the events list, using the header hooks of
 * FooterSpacerAdapter. The featured row has two debounced handlers: the up button calls onUpClick,
 * and a tap on the row passes its bound event to onFeaturedEventClick. setFeaturedEvent stores the
 * new event and then sends the matching insert, change or remove notification for header position
 * 0, keeping the adapter's counts consistent with what RecyclerView was told.
 */
package com.garberen.android.ui.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.CalendarEvent
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.FooterSpacerAdapter
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R

/**
 * Holds at most one featured row and hands eventsAdapter to the base class through
 * setAdapter.
 */
class FeaturedEventAdapter(
    eventsAdapter: EventsAdapter,
    private val onUpClick: () -> Unit,
    private val onFeaturedEventClick: (CalendarEvent) -> Unit
) : FooterSpacerAdapter<FeaturedEventAdapter.FeaturedEventViewHolder>() {
    private var featuredEvent: CalendarEvent? = null

    init {
        setAdapter(eventsAdapter)
    }

    /**
     * The header count follows featuredEvent, so it must only change together with the
     * notifications sent in setFeaturedEvent.
     */
    override fun getHeaderItemCount(): Int = if (featuredEvent == null) 0 else 1

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): FeaturedEventViewHolder {
        return FeaturedEventViewHolder(parent.inflate(R.layout.row_featured_event))
    }

    override fun onBindHeaderItemViewHolder(holder: FeaturedEventViewHolder, position: Int) {
        // The holder is bound only while an event is set.
        featuredEvent?.let { holder.bind(it) }
    }

    inner class FeaturedEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var event: CalendarEvent? = null
        init {
            itemView.findViewById<ImageButton>(GarbeRenViewIds.featuredEventUpButton).setOnClickListener(object : DebouncedClickListener(500) {
                override fun onDebouncedClick(v: View) {
                    onUpClick()
                }
            })
            itemView.setOnClickListener(object : DebouncedClickListener(500) {
                override fun onDebouncedClick(v: View) {
                    event?.let { onFeaturedEventClick(it) }
                }
            })
        }

        fun bind(event: CalendarEvent) {
            // The event is stored so the row's click handler reports the event currently shown.
            this.event = event
            itemView.findViewById<TextView>(GarbeRenViewIds.featuredEventNameText).text = event.name
            itemView.findViewById<TextView>(GarbeRenViewIds.featuredEventTimeLocationText).text = event.timeAndLocation
            itemView.findViewById<ImageView>(GarbeRenViewIds.featuredEventImage).loadImage(event.imageUrl)
        }
    }

    fun setFeaturedEvent(event: CalendarEvent?) {
        // Captured before the assignment, because the choice of notification depends on both the
        // old and the new state.
        val hadFeaturedEvent = featuredEvent != null
        featuredEvent = event
        // Null to event inserts position 0, event to event changes it, event to null removes it,
        // and null to null sends nothing. A null headerAdapter skips the notification.
        if (event == null) {
            if (hadFeaturedEvent) headerAdapter?.notifyItemRemoved(0)
        } else if (hadFeaturedEvent) {
            headerAdapter?.notifyItemChanged(0)
        } else {
            headerAdapter?.notifyItemInserted(0)
        }
    }
}
