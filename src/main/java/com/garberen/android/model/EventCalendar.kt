package com.garberen.android.model

import java.util.Date

/** One event calendar: its events, the featured one, and for a weekly calendar its weeks. */
data class EventCalendar(
    val id: String = "",
    val isWeeklyView: Boolean = false,
    val featuredEvent: CalendarEvent? = null,
    val events: List<CalendarEvent> = emptyList(),
    val weeks: List<EventWeek> = emptyList()
)

/** A week of a weekly calendar: its heading and its events. */
data class EventWeek(val name: String = "", val events: List<CalendarEvent> = emptyList())

/** An event of a calendar; date, time, spots left and prices are display text. */
data class CalendarEvent(
    val id: String = "",
    val name: String = "",
    val isRsvped: Boolean = false,
    val imageUrl: String? = null,
    val spotsLeft: String? = null,
    val date: String = "",
    val time: String = "",
    val timeAndLocation: String = "",
    val location: String? = null,
    val instructor: String? = null,
    val isPaymentRequired: Boolean = false,
    val paymentRequiredMessage: String? = null,
    val description: String? = null,
    val contactDescription: String? = null,
    val isMindbody: Boolean = false,
    val hasPaymentOptions: Boolean = false,
    val guestOptions: List<GuestOption>? = null,
    val purchaseOptions: List<PurchaseOption> = emptyList(),
    val paymentMethod: String? = null,
    val startDate: Date = Date(),
    val endDate: Date = Date(),
    val isFeatured: Boolean = false,
    val isBillable: Boolean = false
)

/** Who comes to an event with the resident (for instance "Me and a guest"). */
data class GuestOption(val id: String = "", val name: String = "")
