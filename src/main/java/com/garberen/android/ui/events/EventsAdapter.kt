/*
 * Renders CalendarEvent rows in a RecyclerView, with a footer row placed after the list items.
 * Each view type gets its own holder: event rows set their name, location, time, image and
 * billable icon in bind, and the footer comes from MindbodyLogoViewHolder. Row clicks pass through
 * a DebouncedClickListener before reaching the onEventClick callback supplied by the owner. Each
 * holder keeps the event it last bound, so a click reports the row's current item.
 */
package com.garberen.android.ui.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.CalendarEvent
import com.garberen.android.ui.sharedcomponents.MindbodyLogoViewHolder
import com.garberen.android.util.BaseListAdapter
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R

class EventsAdapter(
    private val onEventClick: (CalendarEvent) -> Unit
) : BaseListAdapter<CalendarEvent, RecyclerView.ViewHolder>(EventItemDiff.getDiffCallback()) {

    /**
     * Returns 1 when at least one event in the current list is featured, otherwise 0, however many
     * are featured.
     */
    override fun countFeaturedEvents() = if (currentList.any { it.isFeatured }) 1 else 0

    // Positions past the list items belong to the footer row
    override fun getItemViewType(position: Int) = when {
        // Type 0 builds an EventViewHolder and type 1 the footer. For example, if listItemCount()
        // returns 3, positions 0 to 2 are type 0 and position 3 is type 1.
        position < listItemCount() -> 0
        else -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> EventViewHolder(parent.inflate(R.layout.row_event))
            1 -> MindbodyLogoViewHolder.create(parent)
            else -> throw IllegalArgumentException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only event holders are bound; the footer holder is left as created.
        when (holder) {
            is EventViewHolder -> holder.bind(getItem(position))
        }
    }

    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var event: CalendarEvent? = null
        init {
            // Set once when the holder is created rather than in bind, so recycled rows keep the
            // same listener.
            itemView.setOnClickListener(object : DebouncedClickListener(500) {
                override fun onDebouncedClick(v: View) {
                    // The event is null until bind runs, so a click on an unbound row does
                    // nothing.
                    event?.let { onEventClick(it) }
                }
            })
        }

        fun bind(event: CalendarEvent) {
            this.event = event
            itemView.findViewById<TextView>(GarbeRenViewIds.eventNameText).text = event.name
            itemView.findViewById<TextView>(GarbeRenViewIds.eventLocationText).text = event.location
            itemView.findViewById<TextView>(GarbeRenViewIds.eventTimeText).text = event.time
            itemView.findViewById<ImageView>(GarbeRenViewIds.eventImage).loadImage(event.imageUrl)
            // GONE rather than INVISIBLE, so the icon takes no space on non-billable rows.
            itemView.findViewById<ImageView>(GarbeRenViewIds.eventBillableIcon).visibility = if (event.isBillable) View.VISIBLE else View.GONE
        }
    }
}
