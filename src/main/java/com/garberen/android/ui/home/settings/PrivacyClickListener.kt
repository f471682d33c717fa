/*
 * Reads the privacy policy URL from string resources and shows it through
 * SettingsActivity.showUrl, in the web-view dialog that the terms listener also uses.
 */
package com.garberen.android.ui.home.settings

import android.view.View

import com.garberen.android.util.DebouncedClickListener
import com.garberen.onelakeplace.R

class PrivacyClickListener(
    interval: Long,
    private val activity: SettingsActivity
) : DebouncedClickListener(interval) {

    override fun onDebouncedClick(v: View) {
        val url = activity.getString(R.string.config_url_privacy_policy)
        activity.showUrl(url)
    }

}
