/*
 * Lists the reservable spaces and books nights in one of them. Both calls go through Api's shared
 * Retrofit, so each carries the base headers.
 */
package com.garberen.android.api.reservations

import com.garberen.android.api.Api
import com.garberen.android.ui.reservations.Reservables
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import java.util.Date

interface ReservationsApi {

    @GET("reservable_spaces")
    fun reservables(): Call<Reservables>

    /** Books the nights; the body is a MessageResponse whose success tells whether it was booked. */
    @POST("reservations")
    fun reserve(@Body body: ReservationRequestBody): Call<ResponseBody>

    /**
     * The nights asked for, one Date each, written in whatever date format the app's Gson uses.
     */
    data class ReservableSpaceReservationRequest(val reservableSpaceId: String, val dates: List<Date>, val purchaseOptionId: String?)

    /**
     * Nests the request under a single reservation key, which is the JSON shape reserve sends.
     */
    data class ReservationRequestBody(val reservation: ReservableSpaceReservationRequest)

    companion object {
        fun instance(): ReservationsApi = Api.retrofit().create(ReservationsApi::class.java)
    }
}
