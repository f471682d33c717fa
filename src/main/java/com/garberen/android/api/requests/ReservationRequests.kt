/*
 * Loads a space's reservations and books a new one, each through an anonymous ApiRequest that is
 * built and sent at once. The loader wraps its callback in a RequestCallback, so a failure becomes
 * a Snackbar on the parent. The submitter passes both outcomes to the caller's lambdas. ApiRequest
 * posts every answer to the main thread.
 */
package com.garberen.android.api.requests

import android.view.View
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.model.PurchaseOption
import com.garberen.android.model.ReservableSpace
import com.garberen.android.model.Reservation
import com.garberen.android.util.GsonProvider
import org.json.JSONObject

/** Loads every reservation of a space; a failure shows in a Snackbar on the parent. */
object ReservationLoader {
    fun load(space: ReservableSpace, parent: View, onLoaded: (List<Reservation>) -> Unit) {
        object : ApiRequest(object : RequestCallback(parent) {
            /**
             * The answer must hold a "reservations" array, which Gson reads as Reservation objects
             * and then turns into a List.
             */
            override fun onSuccess(jsonResult: JSONObject) = onLoaded(
                GsonProvider.gson.fromJson(jsonResult.getJSONArray("reservations").toString(), Array<Reservation>::class.java).toList())
        }) {
            override val path = "reservable_spaces/${space.id}/reservations"
        }.send()
    }
}

/** Books an hourly reservation, paid with the purchase option when one is given. */
object ReservationSubmitter {
    fun submit(
        reservation: Reservation,
        purchaseOption: PurchaseOption?,
        onSubmitted: () -> Unit,
        onFailed: (Int?, String?, ApiRequest, JSONObject?) -> Unit
    ) {
        // Passes all four failure values on unchanged, so the caller can retry with
        // failedRequest.send(), which rebuilds the spent call.
        object : ApiRequest(object : ApiRequest.ResponseListener {
            override fun onSuccess(jsonResult: JSONObject) = onSubmitted()

            override fun onFailure(statusCode: Int?, errorMessage: String?, failedRequest: ApiRequest, json: JSONObject?) =
                onFailed(statusCode, errorMessage, failedRequest, json)
        }) {
            override val method = "POST"
            override val path = "reservable_spaces/${reservation.reservableSpaceId}/reservations"
            // Gson serialises the reservation first, then purchase_option_id is added. With no
            // option, put(null) removes that key, so the body names no purchase option.
            override fun body(): JSONObject =
                JSONObject(GsonProvider.gson.toJson(reservation)).put("purchase_option_id", purchaseOption?.id)
        }.send()
    }
}
