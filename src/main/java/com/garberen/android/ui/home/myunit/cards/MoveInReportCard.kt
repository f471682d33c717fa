/*
 * Inflates the move-in report layout into the given layout. Tapping its button hands the whole
 * report to onStartClick; the card has no rows or empty text.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.Button
import android.widget.LinearLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.MoveInReport
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

/** Builds the move-in report card; its start button passes the report on. */
object MoveInReportCard {
    fun addMoveInReportCard(report: MoveInReport, linearLayout: LinearLayout, onStartClick: (MoveInReport) -> Unit) {
        val cardView = linearLayout.inflate(R.layout.my_unit_card_move_in_report)
        linearLayout.addView(cardView)
        cardView.findViewById<Button>(GarbeRenViewIds.moveInReportStartButton).setOnClickListener { onStartClick(report) }
    }
}
