package com.garberen.android.util

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garberen.android.analytics.AmplitudeTracker

abstract class BrandedActivity : AppCompatActivity() {

  protected val branding: Branding by lazy { Branding(applicationContext) }
  private var themeResId: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    themeResId = if (isBrandingEnabled()) branding.themeResId() else 0
    // The branded style overrides the manifest theme and must be applied before views are
    // inflated; 0 means no branded style.
    if (themeResId != 0) theme.applyStyle(themeResId, true)
  }

  override fun onResume() {
    super.onResume()

    // Recreate when the branding theme changed since this activity applied it.
    val newThemeResId = if (isBrandingEnabled()) branding.themeResId() else 0
    // A result of 0 means no theme, which never triggers a recreate. The stored id is updated
    // first, so the recreated activity does not loop on this check.
    if (newThemeResId != 0 && themeResId != newThemeResId) {
      themeResId = newThemeResId
      recreate()
    }

    if (shouldTrackScreen()) {
      AmplitudeTracker.trackScreenView(screenName)
    }
  }

  abstract val screenName: String

  open fun isBrandingEnabled() = true

  open fun shouldTrackScreen() = true
}
