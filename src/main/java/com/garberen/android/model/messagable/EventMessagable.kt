package com.garberen.android.model.messagable

/** An event as the header card of a message thread: the event (messagableId) in its calendar. */
data class EventMessagable(
    val messagableId: String = "",
    val eventCalendarId: String = "",
    val name: String? = null,
    val time: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    override val type: String = "Event"
) : Messagable
