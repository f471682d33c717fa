/*
 * Limits a date picker to dates no later than the day this validator was created. That day is
 * captured once at construction and serves as the end bound, so a long-lived instance keeps it.
 * The start bound is recomputed on each call as a thousand years before the current time.
 * Parceling writes only a marker int, and restoring builds a fresh instance, which takes the
 * current day again.
 */
package com.garberen.android.ui.views

import android.os.Parcel
import android.os.Parcelable
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter
import java.util.Calendar

internal class FutureDateValidator : DateRangeLimiter {

  companion object {
    @JvmField val CREATOR = FutureDateValidatorCreator()
  }

  private val now = Calendar.getInstance()
  private val year = now.get(Calendar.YEAR)
  private val month = now.get(Calendar.MONTH)
  private val dayOfMonth = now.get(Calendar.DAY_OF_MONTH)

  override fun getEndDate(): Calendar = now

  override fun getStartDate(): Calendar =
    Calendar.getInstance().apply { set(Calendar.YEAR, get(Calendar.YEAR) - 1000) }

  override fun setToNearestDate(day: Calendar): Calendar {
    return when {
      isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)) -> {
        // A clone is returned so the caller gets its own Calendar rather than the stored end
        // instance.
        now.clone() as Calendar
      }
      else -> day
    }
  }

  /**
   * Both sides use Calendar's 0-based month. For example, with captured month 5 and day 10 in the
   * same year, month 5 day 11 and any day in month 6 are out of range, but month 4 day 30 is not.
   */
  override fun isOutOfRange(year: Int, month: Int, dayOfMonth: Int): Boolean {
    return year > this.year || (year >= this.year && month > this.month) || (year >= this.year
        && month >= this.month
        && dayOfMonth > this.dayOfMonth)
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(1) // non-zero marker; createFromParcel returns null for 0.
  }

  class FutureDateValidatorCreator : Parcelable.Creator<FutureDateValidator?> {
    override fun createFromParcel(parcel: Parcel): FutureDateValidator? {
      if (parcel.readInt() != 0) return FutureDateValidator()
      return null
    }

    override fun newArray(size: Int) = arrayOfNulls<FutureDateValidator>(size)
  }
}
