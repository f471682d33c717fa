/*
 * Gathers standalone extension helpers for views, the soft keyboard, Calendar and LocalDate dates,
 * toasts and snackbars, Retrofit error bodies and JSON. The functions keep no shared state, so
 * they can be called in any order. A few build on each other: inclusiveRangeTo extends
 * exclusiveRangeTo, toastNetworkError combines valueOrDefault with toast, and toLocalDate and
 * toCalendar convert in opposite directions by shifting the month index.
 */
package com.garberen.android.util

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.garberen.android.api.MessageResponse
import com.garberen.onelakeplace.R
import org.json.JSONObject
import org.threeten.bp.LocalDate
import retrofit2.Response
import java.io.IOException
import java.util.Calendar

/**
 * Passing false for attachToRoot gives the view this parent's layout params without adding it, so
 * the caller must add the view itself.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

//Shows the keyboard
fun View.requestFocusAndOpenKeyboard() {
    // Focus is requested first so that the keyboard opened through the window token types into
    // this view.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .toggleSoftInputFromWindow(applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Only the year and the day of year are compared, so the time of day is ignored: 09:00 and 23:59
 * on the same date match.
 */
fun Calendar.sameDayAs(other: Calendar): Boolean {
    return get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
            get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
}

fun View.visible(isVisible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.closeKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun LinearLayout.children(): List<View> {
    // Returns a snapshot in index order, so children added or removed later are not reflected.
    return (0 until childCount).map { getChildAt(it) }
}

fun EditText.trimmedInput(): String {
    return text.toString().trim()
}

// Unchecked cast: every child is returned, typed as T
@Suppress("UNCHECKED_CAST")
fun <T : View> LinearLayout.childrenOfType(): Sequence<T> = children.map { it as T }

/**
 * Tags are compared with ==, meaning equals, and only direct children are searched.
 */
fun LinearLayout.findViewsWithTag(tag: Any): List<View> {
    return children.filter { it.tag == tag }.toList()
}

/**
 * Yields one copy per day from this date up to, but not including, end's date, keeping this
 * Calendar's time of day. For Dec 30 to Jan 2 the result is Dec 30, Dec 31 and Jan 1. If end falls
 * on the same day or earlier, the list is empty.
 */
fun Calendar.exclusiveRangeTo(end: Calendar): List<Calendar> {
    val endYear = end[Calendar.YEAR]
    val endDay = end[Calendar.DAY_OF_YEAR]
    // Works on a clone so the receiver is never moved.
    val cal = clone() as Calendar

    return mutableListOf<Calendar>().apply {
        while (cal[Calendar.YEAR] < endYear || (cal[Calendar.YEAR] == endYear && cal[Calendar.DAY_OF_YEAR] < endDay)) {
            // Each entry is cloned so the list items do not share the moving cursor.
            add(cal.clone() as Calendar)
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
    }
}

fun Calendar.inclusiveRangeTo(end: Calendar): List<Calendar> {
    // The copy of end is always appended, so when end is on or before this day the result holds
    // only that copy.
    return exclusiveRangeTo(end) + (end.clone() as Calendar)
}

fun RadioGroup.checkedRadioButton(): RadioButton? {
    val checkedId = checkedRadioButtonId
    // The group reports -1 when nothing is checked, so any id that is not positive gives null.
    return if (checkedId > 0) {
        findViewById(checkedId)
    } else {
        null
    }
}

fun TextView.tintDrawables(@ColorInt color: Int) {
    val topLeftDrawables = compoundDrawables
    val startEndDrawables = compoundDrawablesRelative
    // Absolute and relative drawables are combined and nulls dropped. SRC_IN keeps each drawable's
    // shape and replaces its colour.
    topLeftDrawables.plus(startEndDrawables).filterNotNull().forEach { drawable ->
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.setTextOrHide(value: String?) {
    text = value
    // Null and "" both hide the view with GONE.
    isVisible = !value.isNullOrEmpty()
}

fun Menu.setItemsVisibility(visible: Boolean) {
    // Walks only the top-level items, so items inside submenus keep their visibility.
    for (item in this) {
        item.isVisible = visible
    }
}

fun String?.valueOrDefault(default: String): String {
    // Only null and "" fall back to the default, so "  " is returned unchanged.
    return if (this.isNullOrEmpty()) default else this
}

fun Context.getThemedColor(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    // Only the raw data is returned, so the attribute should resolve to a colour value.
    return typedValue.data
}

fun Context.toast(
    @StringRes resId: Int,
    duration: Int = Toast.LENGTH_SHORT
): Toast {
    // The toast is shown at once and also returned, so the caller can cancel it.
    return Toast.makeText(this, resId, duration).also { it.show() }
}

fun Context.toast(
    text: CharSequence,
    duration: Int = Toast.LENGTH_SHORT
): Toast {
    return Toast.makeText(this, text, duration).also { it.show() }
}

fun Fragment.toast(
    @StringRes resId: Int,
    duration: Int = Toast.LENGTH_SHORT
) = requireContext().toast(resId, duration)

fun Context.toastNetworkError(
    message: String? = null,
    @StringRes default: Int = R.string.network_error_message,
    duration: Int = Toast.LENGTH_LONG
) {
    // A null or empty message shows the default string for a long duration.
    toast(message.valueOrDefault(getString(default)), duration)
}

fun showSnackbar(
    view: View,
    message: String?,
    duration: Int = BaseTransientBottomBar.LENGTH_INDEFINITE
): Snackbar {
    // Unlike valueOrDefault, a whitespace-only message also falls back to the network error text.
    // By default the bar stays until it is dismissed.
    return if (message.isNullOrBlank()) {
        Snackbar.make(view, R.string.network_error_message, duration).also { it.show() }
    } else {
        Snackbar.make(view, message, duration).also { it.show() }
    }
}

// Retrofit-specific extensions
fun <T> Response<T>.errorMessage(): String? {
    return try {
        // A missing error body gives null, and an IOException while converting it also yields
        // null.
        errorBody()?.let { MessageResponse.converter.convert(it)?.message }
    } catch (e: IOException) {
        null
    }
}

/** Pixels for the given density-independent pixels. */
fun Context.dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

/** Pixels for the given scale-independent pixels, following the user's font size. */
fun Context.scaleSp(sp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), resources.displayMetrics).toInt()

fun Calendar.toLocalDate(): LocalDate {
    // Calendar months start at 0 and LocalDate months at 1, so MONTH 2 becomes March (3).
    return LocalDate.of(this[Calendar.YEAR], this[Calendar.MONTH] + 1, this[Calendar.DAY_OF_MONTH])
}

fun JSONObject.optStringOrNull(name: String): String? {
    // isNull is true for a missing key and for JSON null, so an explicit null is never returned as
    // the text "null".
    return if (isNull(name)) null else optString(name, null)
}

fun LocalDate.toCalendar(): Calendar {
    return Calendar.getInstance().apply {
        // clear zeroes every field, so the result is midnight of that date in the default time
        // zone. The month is shifted back by one.
        clear()
        set(year, monthValue - 1, dayOfMonth)
    }
}
