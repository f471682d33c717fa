/*
 * Names two kinds of date limit, NONE and PAST_PRESENT, for internal use.
 */
package com.garberen.android.ui.views

internal enum class DateLimitType {
  NONE, PAST_PRESENT
}
