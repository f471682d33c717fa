package com.garberen.android.model.messagable

/** An event as the header card of a message thread: the event (messagableId) in its calendar. */
class EventMessagable(val messagableId: String = "", val eventCalendarId: String = "")
