package com.garberen.android.util

import android.os.SystemClock
import android.view.View

/** A click listener that ignores clicks coming within the interval after the last one it took. */
abstract class DebouncedClickListener(private val interval: Long) : View.OnClickListener {

    private var lastClickAt = 0L

    abstract fun onDebouncedClick(v: View)

    final override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // 0 means no click has been taken yet. With interval 500, clicks at 1000, 1300 and 1600 ms
        // run the first and last.
        if (lastClickAt == 0L || now - lastClickAt >= interval) {
            lastClickAt = now
            onDebouncedClick(v)
        }
    }
}
