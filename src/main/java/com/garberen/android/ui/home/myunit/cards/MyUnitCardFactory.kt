package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

/**
 * Builds the list card of the My Unit screen: a title, a background icon, an add button and the
 * row layout `myUnitCardRowLayout` that CardRowFactory rows go into. The card is returned
 * unattached; the caller adds it. Its empty text shows until a row is created and is itself a
 * way to add, for cards whose add button is hidden.
 */
object MyUnitCardFactory {
    fun createCard(
        containerLayout: LinearLayout,
        @StringRes titleId: Int,
        @StringRes emptyTextResource: Int,
        @DrawableRes cardBackground: Int,
        addClickListener: () -> Unit,
        hideAddButton: Boolean
    ): View {
        // The container is used only to inflate against; attaching the card is left to the caller.
        val card = containerLayout.inflate(R.layout.my_unit_card)
        card.findViewById<TextView>(GarbeRenViewIds.myUnitCardTitle).setText(titleId)
        card.findViewById<ImageView>(GarbeRenViewIds.myUnitCardBackgroundIcon).setImageResource(cardBackground)
        card.findViewById<TextView>(GarbeRenViewIds.myUnitCardEmptyText).apply {
            setText(emptyTextResource)
            // The empty text runs the same action as the add button, so a card with its add button
            // hidden can still add while empty.
            setOnClickListener { addClickListener() }
        }
        card.findViewById<View>(GarbeRenViewIds.myUnitCardAddButton).apply {
            // Only hides the button; its listener is set either way.
            isVisible = !hideAddButton
            setOnClickListener { addClickListener() }
        }
        return card
    }
}
