package com.garberen.android.ui.reservations

import android.app.Activity
import androidx.annotation.StringRes
import com.garberen.android.Application
import com.garberen.android.util.toast

// Stand-in for Application.showMessage, which the home branch adds (back to home with the message):
// until that lands it toasts the message and closes the screen. Delete it once home is merged (the
// member then takes over anyway).
internal fun Application.Companion.showMessage(activity: Activity, @StringRes msgRes: Int) {
    activity.toast(msgRes)
    activity.finish()
}
