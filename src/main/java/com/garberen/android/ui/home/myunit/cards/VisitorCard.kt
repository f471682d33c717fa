/*
 * Adds a list card with one row per visitor. Each row shows the name, an empty detail text and the
 * small guests icon, and rows take no clicks.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.VisitorRequest
import com.garberen.onelakeplace.R

/** Builds the visitors card in the given layout, one row per visitor. */
object VisitorCard {
    fun addVisitorCard(visitors: List<VisitorRequest>, linearLayout: LinearLayout, onAddClick: () -> Unit) {
        // With no visitors the add button hides. The visible empty text then calls onAddClick
        // instead.
        val card = MyUnitCardFactory.createCard(
            containerLayout = linearLayout,
            titleId = R.string.my_unit_card_title_visitors,
            emptyTextResource = R.string.my_unit_card_empty_text_visitors,
            cardBackground = R.drawable.card_background_visitors,
            addClickListener = onAddClick,
            hideAddButton = visitors.isEmpty()
        )
        linearLayout.addView(card)
        val rows = card.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout)
        for (visitor in visitors) {
            rows.addView(CardRowFactory.createRow(rows, visitor.name, "", R.drawable.ic_guests_small))
        }
    }
}
