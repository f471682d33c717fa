/*
 * Opens ChangePhotoActivity for a result with request code 332, which
 * SettingsActivity.onActivityResult matches in order to reload the user info. The interval is
 * passed through to DebouncedClickListener.
 */
package com.garberen.android.ui.home.settings

import android.content.Intent
import android.view.View

import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.util.DebouncedClickListener

class ChangePhotoClickListener(
    interval: Long,
    private val activity: SettingsActivity
) : DebouncedClickListener(interval) {

    override fun onDebouncedClick(v: View) {
        val intent = Intent(activity, ChangePhotoActivity::class.java)
        activity.startActivityForResult(intent, 332)
    }

}
