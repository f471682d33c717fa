/*
 * Drives a lease renewal offer screen: loadOffer fetches an offer and publishes it as OfferLoaded,
 * and selectOption or doNotRenew then send a choice for that offer. Both choice methods go through
 * withLoadedOffer, so they need OfferLoaded to be the current state, and they turn loading on
 * around their request. Server replies replace viewState with a success or ErrorLoading state.
 * Transport failures instead clear loading and post null to messageEvent, leaving viewState as it
 * was.
 */
package com.garberen.android.ui.leaserenewaloffers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.leaserenewaloffer.LeaseRenewalOfferApi
import com.garberen.android.api.leaserenewaloffer.LeaseRenewalOfferRequests
import com.garberen.android.model.LeaseRenewalOffer
import com.garberen.android.util.SentryLogger
import com.garberen.android.util.SingleLiveEvent
import com.garberen.android.util.errorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LeaseRenewalOfferViewModel : ViewModel() {
    /**
     * Built on first use, so no API client is created until a request is made.
     */
    private val leaseRenewalOfferApi: LeaseRenewalOfferApi by lazy { LeaseRenewalOfferApi.create() }

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean>
        get() = _loading

    private val _viewState = MutableLiveData<LeaseRenewalOfferViewState>(LeaseRenewalOfferViewState.Idle)
    val viewState: LiveData<LeaseRenewalOfferViewState>
        get() = _viewState

    val messageEvent = SingleLiveEvent<String?>()

    // Runs the block only once an offer is loaded; otherwise reports the unexpected state.
    private fun withLoadedOffer(block: (offer: LeaseRenewalOffer) -> Unit) {
        // Reads the latest LiveData value, so a completed selection leaves SelectOptionSuccess in
        // place and blocks any later choice.
        val offerState = viewState.value
        if (offerState is LeaseRenewalOfferViewState.OfferLoaded) {
            block(offerState.offer)
        } else {
            // For example, calling doNotRenew after a successful selectOption only logs here: no
            // request is sent and loading stays false.
            SentryLogger.log(
                message = "View in unexpected state when selecting option",
                level = "error",
                extras = mapOf(
                    "view_state" to offerState?.javaClass.toString()
                )
            )
        }
    }

    /**
     * Neither resets viewState nor touches loading, so the previous state remains until a callback
     * runs.
     */
    fun loadOffer(id: String) {
        leaseRenewalOfferApi.getOffer(id).enqueue(object : Callback<LeaseRenewalOffer> {
            override fun onResponse(call: Call<LeaseRenewalOffer>, response: Response<LeaseRenewalOffer>) {
                val offer = response.body()
                // A successful response with an empty body is still treated as a load error.
                if (response.isSuccessful && offer != null) {
                    _viewState.value = LeaseRenewalOfferViewState.OfferLoaded(offer)
                } else {
                    _viewState.value = LeaseRenewalOfferViewState.ErrorLoading(response.errorMessage())
                }
            }

            override fun onFailure(call: Call<LeaseRenewalOffer>, t: Throwable) {
                // Transport failures carry no message, so the screen gets ErrorLoading with null.
                _viewState.value = LeaseRenewalOfferViewState.ErrorLoading(null)
            }
        })
    }

    fun selectOption(optionId: String) =
        withLoadedOffer { offer ->
            _loading.value = true
            LeaseRenewalOfferRequests
                .selectOption(leaseRenewalOfferApi, offer.id, offer.leaseId, optionId)
                .enqueue(object : Callback<SuccessResponse> {
                    override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                        // Cleared first in both callbacks, so loading is true only while the
                        // request is in flight.
                        _loading.value = false
                        if (response.isSuccessful) {
                            // Uses the confirmation text from the offer captured when the request
                            // began.
                            _viewState.value =
                                LeaseRenewalOfferViewState.SelectOptionSuccess(offer.confirmationMessage)
                        } else {
                            // A rejected selection reuses ErrorLoading, the same state type as a
                            // failed load.
                            _viewState.value = LeaseRenewalOfferViewState.ErrorLoading(response.errorMessage())
                        }
                    }

                    override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                        _loading.value = false
                        messageEvent.value = null
                    }
                })
        }

    fun doNotRenew() =
        withLoadedOffer { offer ->
            _loading.value = true
            LeaseRenewalOfferRequests
                .doNotRenew(leaseRenewalOfferApi, offer.id, offer.leaseId)
                .enqueue(object : Callback<SuccessResponse> {
                    override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                        _loading.value = false
                        if (response.isSuccessful) {
                            // Carries the surveyId of the offer captured at call time.
                            _viewState.value = LeaseRenewalOfferViewState.DoNotRenewSuccess(offer.surveyId)
                        } else {
                            _viewState.value = LeaseRenewalOfferViewState.ErrorLoading(response.errorMessage())
                        }
                    }

                    override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                        _loading.value = false
                        messageEvent.value = null
                    }
                })
        }
}
