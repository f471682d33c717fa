/*
 * On a debounced click, signs the user out through the Application singleton; unlike the other
 * listeners, it holds no activity reference.
 */
package com.garberen.android.ui.home.settings

import android.view.View

import com.garberen.android.Application
import com.garberen.android.util.DebouncedClickListener

class SignOutClickListener(
    timeout: Long
) : DebouncedClickListener(timeout) {

    override fun onDebouncedClick(v: View) {
        Application.getInstance().signOut()
    }

}
