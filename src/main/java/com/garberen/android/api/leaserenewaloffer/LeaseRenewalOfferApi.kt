/*
 * Reads a lease renewal offer and sends the user's answer: either one of its options or no
 * renewal. LeaseRenewalOfferRequests builds the body maps, so callers pass plain ids, and both
 * answers name the lease the offer is about.
 */
package com.garberen.android.api.leaserenewaloffer

import com.garberen.android.api.Api
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.LeaseRenewalOffer
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * create() builds this on Api's shared Retrofit, so the app's Gson writes the map bodies as JSON.
 */
interface LeaseRenewalOfferApi {
    @GET("lease_renewal_offers/{id}")
    fun getOffer(@Path("id") id: String): Call<LeaseRenewalOffer>

    @POST("lease_renewal_offers/{id}/select_option")
    fun selectOption(@Path("id") id: String, @Body body: Map<String, String>): Call<SuccessResponse>

    @POST("lease_renewal_offers/{id}/do_not_renew")
    fun doNotRenew(@Path("id") id: String, @Body body: Map<String, String>): Call<SuccessResponse>

    companion object {
        fun create(): LeaseRenewalOfferApi = Api.retrofit().create(LeaseRenewalOfferApi::class.java)
    }
}

/** The answers to an offer, with the lease they are about. */
object LeaseRenewalOfferRequests {
    /**
     * The body becomes {"lease_id": leaseId, "option_id": optionId}; the doNotRenew body holds
     * lease_id alone.
     */
    fun selectOption(api: LeaseRenewalOfferApi, offerId: String, leaseId: String, optionId: String) =
        api.selectOption(offerId, mapOf("lease_id" to leaseId, "option_id" to optionId))

    fun doNotRenew(api: LeaseRenewalOfferApi, offerId: String, leaseId: String) =
        api.doNotRenew(offerId, mapOf("lease_id" to leaseId))
}
