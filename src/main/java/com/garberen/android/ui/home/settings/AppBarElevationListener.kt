/*
 * Applies SettingsActivity's app bar elevation once the app bar has a non-zero measured width and
 * height. It then removes itself from the view tree observer, so the elevation is set only once
 * and later layout passes leave it alone.
 */
package com.garberen.android.ui.home.settings

import android.view.ViewTreeObserver

import com.google.android.material.appbar.AppBarLayout

class AppBarElevationListener(
    private val appBar: AppBarLayout,
    private val activity: SettingsActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (appBar.measuredWidth > 0 && appBar.measuredHeight > 0) {
            appBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            appBar.elevation = activity.appBarElevation
        }
    }

}
