/*
 * Adds a list card that always holds exactly one row: the balance over the due date, with a dollar
 * icon. Creating that row hides the card's empty text.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.Button
import android.widget.LinearLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.RentCardData
import com.garberen.onelakeplace.R

/** Builds the rent card: the balance and its due date, and a pay button when the balance can be checked. */
object RentCard {
    fun addRentCard(rentCard: RentCardData, linearLayout: LinearLayout, canCheckBalance: Boolean, onClick: () -> Unit) {
        val card = MyUnitCardFactory.createCard(
            containerLayout = linearLayout,
            titleId = R.string.my_unit_card_title_rent,
            emptyTextResource = R.string.my_unit_card_empty_text_rent,
            cardBackground = R.drawable.card_background_rent,
            addClickListener = onClick,
            hideAddButton = !canCheckBalance
        )
        // The card's add button is relabelled as the pay button. It still calls onClick and shows
        // only when canCheckBalance is true.
        card.findViewById<Button>(GarbeRenViewIds.myUnitCardAddButton).setText(R.string.my_unit_card_rent_pay)
        linearLayout.addView(card)
        val rows = card.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout)
        rows.addView(CardRowFactory.createRow(rows, rentCard.balance, rentCard.dueBy, R.drawable.ic_dollar))
    }
}
