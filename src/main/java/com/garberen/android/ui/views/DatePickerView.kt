/*
 * Shows a label and a selected date, keeps the date in currentDate, and edits it through one
 * DatePickerDialog built in init. Tapping the clickable part or moving focus onto the view opens
 * the dialog. Picking a date writes currentDate, whose setter refreshes the text, and a long press
 * clears it. The date is wrapped into the saved state so it survives recreation.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.content.DialogInterface
import android.content.res.TypedArray
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.onelakeplace.R.styleable as StyleableIds
import com.garberen.onelakeplace.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.threeten.bp.LocalDate

/**
 * View which shows a date picker (DatePickerDialog).  Allows the user to pick one date, or none
 */

class DatePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  /**
   * Every assignment, whether from the dialog, a long press or a state restore, rewrites the date
   * text. Null shows the unselected string; otherwise month, day and year go to the format string
   * as plain ints, e.g. month 3, day 5.
   */
  var currentDate: LocalDate? = null
    set(value) {
      field = value

      val view: TextView = findViewById(GarbeRenViewIds.datePickerViewDateText)
      view.text = if (value == null) context.getString(R.string.date_picker_view_unselected_date)
      else context.getString(R.string.date_picker_view_formatted_date, value.monthValue, value.dayOfMonth, value.year)
    }

  /**
   * This is resolved lazily on the first showDialog, so a context that is not an AppCompatActivity
   * throws IllegalStateException only when the picker opens, not at construction.
   */
  private val fragmentManager by lazy {
    if (context !is AppCompatActivity) throw IllegalStateException("Context for this DatePickerView is not an Activity")

    context.supportFragmentManager
  }
  private val datePickerDialog: DatePickerDialog

  init {
    orientation = VERTICAL

    isClickable = true
    isFocusable = true
    isFocusableInTouchMode = true

    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.view_date_picker, this)

    // Only the limitType value 0 selects PAST_PRESENT; a missing attribute or any other value
    // leaves NONE.
    var dateLimitType: DateLimitType = DateLimitType.NONE

    if (attrs != null) {
      val a: TypedArray = context.obtainStyledAttributes(attrs, StyleableIds.DatePickerView)

      val label = a.getString(StyleableIds.DatePickerView_label)
      if (a.hasValue(StyleableIds.DatePickerView_limitType) && a.getInt(StyleableIds.DatePickerView_limitType, -1) == 0) {
        dateLimitType = DateLimitType.PAST_PRESENT
      }

      a.recycle()

      val labelView: TextView = findViewById(GarbeRenViewIds.datePickerViewLabel)
      labelView.text = label

      // A blank or missing label hides the label view instead of leaving an empty gap.
      labelView.visibility = if (labelView.text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    // The dialog reports a zero-based month, so March arrives as 2 and is passed to LocalDate.of as 3.
    datePickerDialog = DatePickerDialog.newInstance { view, year, monthOfYear, dayOfMonth ->
      currentDate = LocalDate.of(year, monthOfYear + 1, dayOfMonth)
    }.apply {
      // NONE installs no limiter here, but setDateRange can still add one later.
      when (dateLimitType) {
        DateLimitType.PAST_PRESENT -> setDateRangeLimiter(FutureDateValidator())
        else -> {}
      }
    }.apply {
      // After the dialog closes, move focus to the next view below
      setOnDismissListener(DialogInterface.OnDismissListener {
        // Gaining focus opens the picker, so if focus lands on another DatePickerView below, its
        // dialog opens in turn.
        focusSearch(View.FOCUS_DOWN)?.requestFocus()
      })
    }
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // A tap on the clickable part opens the picker, a long press clears the date
    findViewById<RelativeLayout>(GarbeRenViewIds.datePickerViewClickablePart).setOnClickListener {
      showDialog()
    }
    findViewById<RelativeLayout>(GarbeRenViewIds.datePickerViewClickablePart).setOnLongClickListener {
      // Clearing goes through the setter, so the text switches to the unselected string. Returning
      // true consumes the press, so no click follows and the dialog stays closed.
      currentDate = null
      true
    }
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    // Open the picker as soon as the view gains focus
    if (gainFocus) {
      showDialog()
    }

    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
  }

  override fun onRestoreInstanceState(state: Parcelable?) {
    if (state is DatePickerSavedState) {
      super.onRestoreInstanceState(state.superState)
      // Assigning through the setter redraws the date text after restore; any other state type is
      // passed through unchanged.
      currentDate = state.date
    } else super.onRestoreInstanceState(state)
  }

  override fun onSaveInstanceState(): Parcelable? {
    // Wrap the parent's state together with the selected date
    return super.onSaveInstanceState().let { superState ->
      DatePickerSavedState(superState).also {
        it.setDate(currentDate)
      }
    }
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    // Propagate the enabled state to the clickable part and its texts
    findViewById<RelativeLayout>(GarbeRenViewIds.datePickerViewClickablePart).isEnabled = enabled

    findViewById<TextView>(GarbeRenViewIds.datePickerViewLabel).isEnabled = enabled
    findViewById<TextView>(GarbeRenViewIds.datePickerViewDateText).isEnabled = enabled
  }

  fun setDateRange(minDate: LocalDate, maxDate: LocalDate) {
    // This calls setDateRangeLimiter again on the same dialog, overriding the PAST_PRESENT limiter
    // chosen from limitType.
    datePickerDialog.setDateRangeLimiter(RangeDateValidator(minDate, maxDate))
  }

  private fun showDialog() {
    datePickerDialog.show(fragmentManager, "DatePickerView - DatePickerDialog")
  }
}
