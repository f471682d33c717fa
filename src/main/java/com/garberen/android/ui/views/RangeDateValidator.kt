/*
 * Limits a date picker to the inclusive range from minDate to maxDate. Both bounds are LocalDate
 * values, converted to Calendar by helper functions on each request. A pick outside the range is
 * clamped to the nearer bound. Both bounds are parceled as serializable values, min first and then
 * max, and the creator reads them back in that same order.
 */
package com.garberen.android.ui.views

import android.os.Parcel
import android.os.Parcelable
import com.garberen.android.util.toCalendar
import com.garberen.android.util.toLocalDate
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter
import org.threeten.bp.LocalDate
import java.util.Calendar

internal class RangeDateValidator(
  private val minDate: LocalDate,
  private val maxDate: LocalDate
) : DateRangeLimiter {

  companion object {
    @JvmField val CREATOR = RangeDateValidatorCreator()
  }

  override fun getEndDate(): Calendar = maxDate.toCalendar()

  override fun getStartDate(): Calendar = minDate.toCalendar()

  override fun setToNearestDate(day: Calendar): Calendar {
    val selected = day.toLocalDate()

    return when {
      selected > maxDate -> maxDate.toCalendar()
      selected < minDate -> minDate.toCalendar()
      else -> day
    }
  }

  override fun isOutOfRange(selectedYear: Int, selectedMonth: Int, selectedDay: Int): Boolean {
    // The picker passes a 0-based month, so 1 is added before building the LocalDate; for example,
    // month 0 becomes LocalDate month 1.
    val selected = LocalDate.of(selectedYear, selectedMonth + 1, selectedDay)
    return selected > maxDate || selected < minDate
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeSerializable(minDate)
    parcel.writeSerializable(maxDate)
  }

  class RangeDateValidatorCreator : Parcelable.Creator<RangeDateValidator> {
    override fun createFromParcel(parcel: Parcel) =
      RangeDateValidator(parcel.readSerializable() as LocalDate, parcel.readSerializable() as LocalDate)

    override fun newArray(size: Int) = arrayOfNulls<RangeDateValidator>(size)
  }
}
