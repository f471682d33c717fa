/*
 * Carries an optional picked date through a view's saved-state parcel, next to the superclass
 * state. writeToParcel stores the year, month and day as three ints, writing -1 for each when no
 * date is set. The Parcel constructor reads the three ints back in the same order.
 */
package com.garberen.android.ui.views

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import org.threeten.bp.LocalDate

internal class DatePickerSavedState : View.BaseSavedState {

  companion object {
    @JvmField val CREATOR = DatePickerSavedStateCreator()
  }

  internal var date: LocalDate? = null
    private set

  constructor(superState: Parcelable?) : super(superState)

  constructor(source: Parcel) : super(source) {
    val year = source.readInt()
    val month = source.readInt()
    val dayOfMonth = source.readInt()

    // The date is rebuilt only when all three ints are present; if any one is -1, date stays null.
    if (year != -1 && month != -1 && dayOfMonth != -1) {
      date = LocalDate.of(year, month, dayOfMonth)
    }
  }

  override fun writeToParcel(out: Parcel, flags: Int) {
    super.writeToParcel(out, flags)
    out.writeInt(date?.year ?: -1)
    out.writeInt(date?.monthValue ?: -1)
    out.writeInt(date?.dayOfMonth ?: -1)
  }

  override fun describeContents(): Int = 0

  internal fun setDate(update: LocalDate?) {
    date = update
  }

  class DatePickerSavedStateCreator : Parcelable.Creator<DatePickerSavedState> {
    override fun createFromParcel(source: Parcel) = DatePickerSavedState(source)
    override fun newArray(size: Int) = arrayOfNulls<DatePickerSavedState>(size)
  }
}
