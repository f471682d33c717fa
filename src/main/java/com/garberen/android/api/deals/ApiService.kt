/*
 * Declares GET deals, whose body fills DealsResponse. Every field has a default, so Kotlin adds a
 * no-argument constructor, and Gson then leaves a missing list empty instead of null.
 */
package com.garberen.android.api.deals

import com.garberen.android.api.Api
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import retrofit2.Call
import retrofit2.http.GET

/** The market's deals and their categories. */
interface ApiService {
    @GET("deals")
    fun getDeals(): Call<DealsResponse>

    companion object {
        fun create(): ApiService = Api.retrofit().create(ApiService::class.java)
    }
}

data class DealsResponse(val deals: List<Deal> = emptyList(), val categories: List<Category> = emptyList())
