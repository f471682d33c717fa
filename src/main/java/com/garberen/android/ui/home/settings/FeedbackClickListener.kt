/*
 * Opens CreateFeedbackActivity from SettingsActivity with a plain startActivity, so no result
 * comes back to the settings screen. The interval is passed through to DebouncedClickListener.
 */
package com.garberen.android.ui.home.settings

import android.content.Intent
import android.view.View

import com.garberen.android.ui.settings.CreateFeedbackActivity
import com.garberen.android.util.DebouncedClickListener

class FeedbackClickListener(
    interval: Long,
    private val activity: SettingsActivity
) : DebouncedClickListener(interval) {

    override fun onDebouncedClick(v: View) {
        val intent = Intent(activity, CreateFeedbackActivity::class.java)
        activity.startActivity(intent)
    }

}
