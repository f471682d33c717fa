/*
 * Sends DELETE reservations/{id}; the listener gets onSuccess only when the answer is 2xx and has
 * a JSON body, so an empty 2xx answer arrives as onFailure.
 */
package com.garberen.android.api.reservation

import com.garberen.android.api.ApiRequest

/** Cancels one of the user's reservations. */
class ReservationDeleteRequest(reservationId: String, listener: ResponseListener) : ApiRequest(listener) {
    override val method = "DELETE"
    override val path = "reservations/$reservationId"
}
