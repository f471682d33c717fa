/*
 * Inflates a survey card into the given layout, shows the survey's name and due-by text, and wires
 * its start button to pass the survey id to the caller's callback.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.SurveyCardData
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

object SurveyCard {
    fun addSurveyCard(
        surveyCardData: SurveyCardData,
        linearLayout: LinearLayout,
        onStartClick: (String) -> Unit
    ) {
        val surveyCardView =
            linearLayout.inflate(
                R.layout.my_unit_card_survey
            )
        linearLayout.addView(surveyCardView)

        surveyCardView.findViewById<TextView>(GarbeRenViewIds.surveyCardName).apply {
            text = surveyCardData.name
        }

        surveyCardView.findViewById<TextView>(GarbeRenViewIds.surveyCardDueBy).apply {
            text = surveyCardData.dueBy
        }

        surveyCardView.findViewById<Button>(GarbeRenViewIds.surveyCardStartButton).apply {
            setOnClickListener {
                // Only the id is handed back, so the caller must resolve the survey from it;
                // nothing deduplicates clicks, so each tap invokes the callback again.
                onStartClick.invoke(surveyCardData.id)
            }
        }
    }
}
