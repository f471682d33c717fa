/*
 * Inflates the offer layout directly into the given layout, without the shared list card, and
 * shows the offer's due date.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.LeaseRenewalOfferCardData
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

/** Builds the lease renewal offer card; its start button passes the offer id on. */
object LeaseRenewalOfferCard {
    fun addLeaseRenewalOfferCard(card: LeaseRenewalOfferCardData, linearLayout: LinearLayout, onStartClick: (String) -> Unit) {
        val cardView = linearLayout.inflate(R.layout.my_unit_card_lease_renewal_offer)
        linearLayout.addView(cardView)
        cardView.findViewById<TextView>(GarbeRenViewIds.leaseRenewalOfferDueBy).text = card.dueBy
        // The handler receives only the offer's id, which is taken from the card data this card
        // was built with.
        cardView.findViewById<Button>(GarbeRenViewIds.leaseRenewalOfferStartButton).setOnClickListener { onStartClick(card.id) }
    }
}
