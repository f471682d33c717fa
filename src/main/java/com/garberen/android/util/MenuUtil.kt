package com.garberen.android.util

import android.view.Menu
import androidx.annotation.ColorInt
import androidx.core.view.iterator

object MenuUtil {
    /** Tints the menu's icons with the colour, white on the screens' dark toolbars. */
    fun tintWhite(menu: Menu, @ColorInt color: Int) {
        // mutate() keeps the tint from reaching other users of the same drawable.
        for (item in menu) item.icon?.mutate()?.setTint(color)
    }
}
