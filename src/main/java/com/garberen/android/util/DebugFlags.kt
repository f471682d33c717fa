/*
 * anyEnabled returns false unconditionally, so callers' debug branches never run.
 */
package com.garberen.android.util

object DebugFlags {

  fun anyEnabled(): Boolean = false
}
