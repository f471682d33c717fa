/*
 * Base fragment that acts as a coroutine scope on the main dispatcher, tied to a Job that is
 * cancelled in onDestroy. On each resume it logs a screen view unless a subclass opts out through
 * shouldTrackScreen. Subclasses supply the screen name and can drop view references in
 * releaseViews, which runs after the view is destroyed.
 */
package com.garberen.android.util

import androidx.fragment.app.Fragment
import com.garberen.android.analytics.AmplitudeTracker
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers

abstract class ScopedFragment : Fragment(), CoroutineScope {
  private var scope: Job = Job()

  override val coroutineContext: CoroutineContext
    get() = scope + Dispatchers.Main

  override fun onDestroy() {
    super.onDestroy()
    scope.cancel()
  }

  override fun onResume() {
    super.onResume()

    if (shouldTrackScreen()) {
      AmplitudeTracker.trackScreenView(screenName)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    releaseViews()
  }

  open fun releaseViews() = Unit

  abstract val screenName: String

  open fun shouldTrackScreen() = true
}
