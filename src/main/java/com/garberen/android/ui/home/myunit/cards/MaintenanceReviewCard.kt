package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MaintenanceReview
import com.garberen.android.util.inflate
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import org.json.JSONObject

/**
 * Builds the review card of a finished maintenance request: a rating and feedback, sent with
 * submit, or the review dismissed. Either way the card leaves once the server agrees. The card's
 * root is tagged "MaintenanceReviewCard" and `maintenanceReviewIdHolder` holds the review id, so
 * the home screen can keep unsent input across re-renders.
 */
object MaintenanceReviewCard {
    fun addMaintenanceReviewCard(review: MaintenanceReview, linearLayout: LinearLayout) {
        val cardView = linearLayout.inflate(R.layout.my_unit_card_maintenance_review)
        linearLayout.addView(cardView)
        // The review id is kept on this view's tag so unsent input can be matched to its review
        // after a re-render.
        cardView.findViewById<View>(GarbeRenViewIds.maintenanceReviewIdHolder).tag = review.id
        cardView.findViewById<TextView>(GarbeRenViewIds.maintenanceReviewCardSummary).text = review.summary

        // One listener serves both submit and dismiss: any success removes the whole card, and a
        // failure leaves it with its input.
        val listener = object : ApiRequest.ResponseListener {
            override fun onSuccess(jsonResult: JSONObject) {
                // Removes the card from the layout it was added to, whichever button was used.
                linearLayout.removeView(cardView)
            }

            override fun onFailure(statusCode: Int?, errorMessage: String?, failedRequest: ApiRequest, json: JSONObject?) {
                cardView.context.toast(R.string.network_error_message)
            }
        }
        cardView.findViewById<View>(GarbeRenViewIds.maintenanceReviewCardSubmitButton).setOnClickListener {
            val body = JSONObject()
                .put("rating", cardView.findViewById<RatingBar>(GarbeRenViewIds.maintenanceReviewCardRatingBar).rating.toDouble())
                .put("additional_feedback", cardView.findViewById<EditText>(GarbeRenViewIds.maintenanceReviewCardAdditionalFeedbackInput).text.toString())
            ReviewRequest(review.id, "PUT", body, listener).send()
        }
        cardView.findViewById<View>(GarbeRenViewIds.maintenanceReviewCardDismissButton).setOnClickListener {
            // A dismissal carries no body.
            ReviewRequest(review.id, "DELETE", null, listener).send()
        }
    }

    /** Sends the review (PUT with its body) or dismisses it (DELETE). */
    private class ReviewRequest(id: String, override val method: String, private val body: JSONObject?, listener: ResponseListener) : ApiRequest(listener) {
        /**
         * The review id is part of the path; PUT and DELETE go to the same address.
         */
        override val path = "maintenance_reviews/$id"
        override fun body() = body
    }
}
