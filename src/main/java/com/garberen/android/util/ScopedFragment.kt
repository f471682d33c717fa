package com.garberen.android.util

import androidx.fragment.app.Fragment
import com.garberen.android.analytics.AmplitudeTracker
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.m0
import kotlinx.coroutines.r1

abstract class ScopedFragment : Fragment(), CoroutineScope {
  /**
   * One Job covers the whole fragment, so coroutines outlive the view and are cancelled only in
   * onDestroy.
   */
  private var scope: Job = r1.a()

  override val coroutineContext: CoroutineContext
    get() = scope + m0.c()

  override fun onDestroy() {
    super.onDestroy()
    scope.cancel()
  }

  override fun onResume() {
    super.onResume()

    if (shouldTrackScreen()) {
      AmplitudeTracker.instance.trackScreenView(getScreenName())
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Subclasses drop their view references here, because the fragment can outlive its view.
    releaseViews()
  }

  /**
   * Called after every onDestroyView, so it may run more than once per fragment.
   */
  abstract fun releaseViews()

  abstract fun getScreenName(): String

  open fun shouldTrackScreen() = true
}
