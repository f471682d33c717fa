/*
 * Closed set of states for the lease renewal offer screen: idle, a loaded offer, an error, or one
 * of two success outcomes.
 */
package com.garberen.android.ui.leaserenewaloffers

import com.garberen.android.Application
import com.garberen.android.model.LeaseRenewalOffer

sealed class LeaseRenewalOfferViewState {
    object Idle : LeaseRenewalOfferViewState()

    class OfferLoaded(leaseRenewalOffer: LeaseRenewalOffer) : LeaseRenewalOfferViewState() {
        val offer = leaseRenewalOffer
        /**
         * Read once, when this state is created, from the application's current user.
         */
        val firstName: String = Application.getInstance().currentUser.firstName
    }

    data class ErrorLoading(val message: String?) : LeaseRenewalOfferViewState()
    data class SelectOptionSuccess(val confirmationMessage: String) : LeaseRenewalOfferViewState()
    data class DoNotRenewSuccess(val surveyId: String) : LeaseRenewalOfferViewState()
}
