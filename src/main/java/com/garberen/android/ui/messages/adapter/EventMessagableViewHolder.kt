/*
 * Fills an event card from an EventMessagable and makes the whole card open the event screen when
 * tapped. bindEvent sets the text fields, loads the image from its URL, and then attaches a new
 * EventClickListener. That listener captures the bound item, so a recycled card always launches
 * the event it was last bound to.
 */
package com.garberen.android.ui.messages.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.messagable.EventMessagable
import com.garberen.android.ui.events.EventsActivity
import com.garberen.android.util.loadImage

internal class EventMessagableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindEvent(eventMessagable: EventMessagable) {
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableEventNameText).text = eventMessagable.name
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableEventTime).text = eventMessagable.time
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableEventDescription).text = eventMessagable.description

        itemView.findViewById<ImageView>(GarbeRenViewIds.messagableEventImage).loadImage(eventMessagable.imageUrl)

        itemView.setOnClickListener(EventClickListener(itemView, eventMessagable))
    }

    /**
     * Holds the row view and the event, so that a click can use the row's context both to build
     * the event intent and to start it.
     */
    private class EventClickListener(private val itemView: View, private val eventMessagable: EventMessagable) : View.OnClickListener {
        override fun onClick(view: View?) {
            itemView.context.startActivity(EventsActivity.newIntent(itemView.context, eventMessagable))
        }
    }
}
