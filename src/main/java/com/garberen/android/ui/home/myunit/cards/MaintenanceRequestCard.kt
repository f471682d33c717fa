/*
 * Adds a list card to the given layout with one row per request, titled by its summary with an
 * empty detail text. Tapping a row hands that request to onRequestClick.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.MaintenanceRequest
import com.garberen.onelakeplace.R

/** Builds the maintenance requests card in the given layout; tapping a request's row opens it. */
object MaintenanceRequestCard {
    fun addMaintenanceRequestCard(
        requests: List<MaintenanceRequest>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit,
        onRequestClick: (MaintenanceRequest) -> Unit
    ) {
        // The add button hides when there are no requests. The empty text then shows and calls
        // onAddClick itself.
        val card = MyUnitCardFactory.createCard(
            containerLayout = linearLayout,
            titleId = R.string.my_unit_card_title_maintenance_requests,
            emptyTextResource = R.string.my_unit_card_empty_text_maintenance_requests,
            cardBackground = R.drawable.card_background_maintenance,
            addClickListener = onAddClick,
            hideAddButton = requests.isEmpty()
        )
        linearLayout.addView(card)
        val rows = card.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout)
        for (request in requests) {
            // The lambda ignores the row-removing function it is given, so a tap never removes the
            // row.
            rows.addView(CardRowFactory.createRow(rows, request.summary, "", R.drawable.ic_maintenance, { onRequestClick(request) }))
        }
    }
}
