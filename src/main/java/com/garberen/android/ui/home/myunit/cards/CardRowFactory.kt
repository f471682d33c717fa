package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.inflate
import com.garberen.android.util.setTextOrHide
import com.garberen.onelakeplace.R

/**
 * Builds one row of a MyUnitCardFactory card, for the card's row layout `rowLayout`. The row is
 * returned unattached; creating it hides the card's empty text. `onRowClick`, when given, is
 * the row's click handler: it gets a function that removes the row again (the empty text comes
 * back with the last row). `replaceIconWithProgressBar` tells whether the icon may give way to
 * a progress bar while the row's action runs; the handlers here have no such step, so the icon
 * stays.
 */
object CardRowFactory {
    fun createRow(
        rowLayout: LinearLayout,
        primaryText: String,
        detailText: String,
        @DrawableRes iconResource: Int,
        onRowClick: ((removeRow: () -> Unit) -> Unit)? = null,
        replaceIconWithProgressBar: Boolean = true
    ): View {
        // The empty text must sit under rowLayout's direct parent; the cast throws if rowLayout
        // has no parent.
        val emptyText = (rowLayout.parent as View).findViewById<View>(GarbeRenViewIds.myUnitCardEmptyText)
        emptyText.isVisible = false
        val row = rowLayout.inflate(R.layout.my_unit_card_row)
        row.findViewById<TextView>(GarbeRenViewIds.myUnitCardRowTitle).text = primaryText
        // Callers pass "" for rows without detail text.
        row.findViewById<TextView>(GarbeRenViewIds.myUnitCardRowSubtitle).setTextOrHide(detailText)
        row.findViewById<ImageView>(GarbeRenViewIds.myUnitCardRowIcon).setImageResource(iconResource)
        if (onRowClick != null) {
            row.setOnClickListener {
                onRowClick {
                    // The click handler decides whether to call this, so a row is removed only
                    // when its action asks for it.
                    rowLayout.removeView(row)
                    // Checked after the removal, so removing the last row brings the empty text
                    // back.
                    emptyText.isVisible = rowLayout.childCount == 0
                }
            }
        }
        return row
    }
}
