package com.garberen.android.util

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garberen.android.analytics.AmplitudeTracker

abstract class BrandedActivity : AppCompatActivity() {

  private val brandingLazy by lazy { Branding(applicationContext) }
  private var themeResId: Int = 0

  protected val branding: Branding
    get() = brandingLazy

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    themeResId = branding.themeResId()
    // The branded style overrides the manifest theme and must be applied before views are
    // inflated.
    theme.applyStyle(themeResId, true)
  }

  override fun onResume() {
    super.onResume()

    // Recreate when the branding theme changed since this activity applied it.
    val newThemeResId = branding.themeResId()
    // A result of 0 means no theme, which never triggers a recreate. The stored id is updated
    // first, so the recreated activity does not loop on this check.
    if (newThemeResId != 0 && themeResId != newThemeResId) {
      themeResId = newThemeResId
      recreate()
    }

    if (shouldTrackScreen()) {
      AmplitudeTracker.instance.trackScreenView(getScreenName())
    }
  }

  abstract fun getScreenName(): String

  open fun shouldTrackScreen() = true
}
