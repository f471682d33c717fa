package com.garberen.android.ui.reservations

import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace

/**
 * Contains reservable spaces and rentables.
 */
data class Reservables(
    val reservableSpaces: List<ReservableSpace>,
    val rentables: List<Rentable>
)
