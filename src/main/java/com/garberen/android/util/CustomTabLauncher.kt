package com.garberen.android.util

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Opens web pages in a Chrome custom tab, or the browser where there is none. */
object CustomTabLauncher {

    /**
     * The toolbar color is colorPrimary as resolved in this context's theme.
     */
    fun openUrl(url: String, context: Context) {
        CustomTabsIntent.Builder()
            .setToolbarColor(context.getThemedColor(com.garberen.onelakeplace.R.attr.colorPrimary))
            .build()
            .launchUrl(context, Uri.parse(url))
    }
}
