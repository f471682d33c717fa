/*
 * Adds a list card to the given layout and fills its row layout with one non-clickable row per
 * entrant. Each row shows the name over the company, with the small entrant icon.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.AuthorizedEntrantRequest
import com.garberen.onelakeplace.R

/** Builds the authorized entrants card in the given layout, one row per entrant with their company. */
object AuthorizedEntrantCard {
    fun addAuthorizedEntrantCard(entrants: List<AuthorizedEntrantRequest>, linearLayout: LinearLayout, onAddClick: () -> Unit) {
        // The add button shows only when there is at least one entrant. With none, the visible
        // empty text calls onAddClick instead, so adding stays possible either way.
        val card = MyUnitCardFactory.createCard(
            containerLayout = linearLayout,
            titleId = R.string.my_unit_card_title_authorized_entrants,
            emptyTextResource = R.string.my_unit_card_empty_text_authorized_entrants,
            cardBackground = R.drawable.card_background_authorized_entrants,
            addClickListener = onAddClick,
            hideAddButton = entrants.isEmpty()
        )
        linearLayout.addView(card)
        val rows = card.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout)
        for (entrant in entrants) {
            rows.addView(CardRowFactory.createRow(rows, entrant.name, entrant.company, R.drawable.ic_authorized_entrant_small))
        }
    }
}
