package com.garberen.android.util

import java.text.DateFormat
import java.util.Calendar

/** Date texts of the My Unit cards, in the device's medium date style. */
object Util {
    /**
     * A new formatter on every call, in the device's default locale and time zone.
     */
    fun formatDate(date: Calendar): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.time)

    fun formatDateRange(start: Calendar, end: Calendar) = "${formatDate(start)} – ${formatDate(end)}"

    fun formatCheckedOut(checkedOutAt: Calendar) = "Checked out ${formatDate(checkedOutAt)}"
}
