package com.garberen.android.model

import com.garberen.android.util.sameDayAs
import java.util.Calendar

/**
 * A booking of a reservable space: from [startsAt] to [endsAt], for a stay from the first night to
 * the checkout day.
 */
data class Reservation(
    val id: String = "",
    val reservableSpaceId: String = "",
    val userId: String = "",
    val title: String = "",
    val startsAt: Calendar = Calendar.getInstance(),
    val endsAt: Calendar = Calendar.getInstance()
) {
    /**
     * A new booking, not yet saved: it has an empty id and takes the space's name as its title.
     */
    constructor(space: ReservableSpace, userId: String, startsAt: Calendar, endsAt: Calendar) :
        this("", space.id, userId, space.name, startsAt, endsAt)

    /** The start's time of day in hours, e.g. 13.5 for 1:30pm. */
    val startDecimal get() = startsAt.get(Calendar.HOUR_OF_DAY) + startsAt.get(Calendar.MINUTE) / 60.0

    /**
     * The end's time of day in hours, e.g. 17.25 for 5:15pm. The date is ignored, so for a
     * multi-day stay it can be below startDecimal.
     */
    val endDecimal get() = endsAt.get(Calendar.HOUR_OF_DAY) + endsAt.get(Calendar.MINUTE) / 60.0

    /**
     * True when sameDayAs finds start and end on different days, as an overnight stay spans.
     */
    fun isMultiDay() = !startsAt.sameDayAs(endsAt)
}
