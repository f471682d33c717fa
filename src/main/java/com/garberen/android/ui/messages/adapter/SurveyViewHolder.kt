/*
 * Fills a survey card with its name and expiry text, and makes the card open the survey screen
 * when tapped. Each bind attaches a new listener holding the current survey, so a recycled card
 * opens the right one.
 */
package com.garberen.android.ui.messages.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.messagable.SurveyMessagable
import com.garberen.android.ui.survey.SurveyActivity

internal class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindSurvey(surveyMessagable: SurveyMessagable) {
        itemView.findViewById<TextView>(GarbeRenViewIds.surveyMessagableName).text = surveyMessagable.name
        itemView.findViewById<TextView>(GarbeRenViewIds.surveyMessagableExpiresOn).text = surveyMessagable.expiresOn

        itemView.setOnClickListener(SurveyClickListener(itemView, surveyMessagable))
    }

    /**
     * Passes only the survey's id to SurveyActivity.createIntent and starts it from the row's
     * context.
     */
    private class SurveyClickListener(private val itemView: View, private val surveyMessagable: SurveyMessagable) : View.OnClickListener {
        override fun onClick(view: View?) {
            itemView.context.startActivity(SurveyActivity.createIntent(itemView.context, surveyMessagable.id))
        }
    }
}
