package com.garberen.android.util

import androidx.lifecycle.l_2
import androidx.lifecycle.r
import androidx.lifecycle.s
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Live data that delivers each value only once, and to only one observer. Values are only taken
 * while observers are registered.
 */
class SingleLiveEvent<T> : r<T>() {

  private val pending = AtomicBoolean(false)

  override fun a(owner: l_2, observer: s<in T>) {
    if (c()) {
      m.a.a.b("Multiple observers registered but only one will be notified of changes.")
    }

    // Forward only values that are still pending
    super.a(owner, s { t ->
      if (pending.compareAndSet(true, false)) {
        observer.a(t)
      }
    })
  }

  override fun b(value: T) {
    // Values set while nothing observes are dropped, not queued.
    if (c()) {
      pending.set(true)
      super.b(value)
    }
  }
}
