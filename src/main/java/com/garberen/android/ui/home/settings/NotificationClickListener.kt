/*
 * Opens NotificationSettingsActivity from SettingsActivity with a plain startActivity, so no
 * result comes back to the settings screen. The interval is passed through to
 * DebouncedClickListener.
 */
package com.garberen.android.ui.home.settings

import android.content.Intent
import android.view.View

import com.garberen.android.ui.settings.NotificationSettingsActivity
import com.garberen.android.util.DebouncedClickListener

class NotificationClickListener(
    interval: Long,
    private val activity: SettingsActivity
) : DebouncedClickListener(interval) {

    override fun onDebouncedClick(v: View) {
        val intent = Intent(activity, NotificationSettingsActivity::class.java)
        activity.startActivity(intent)
    }

}
