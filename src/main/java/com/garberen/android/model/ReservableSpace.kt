package com.garberen.android.model

import java.io.Serializable
import java.util.Calendar

/**
 * A space residents can book: by the hour within its opening hours, or by the night when
 * [overnight]. Hours are 0-24; durations are in hours.
 */
data class ReservableSpace(
    val id: String = "",
    val name: String = "",
    val imageUrl: String? = null,
    val description: String? = null,
    val overnight: Boolean = false,
    val openingHour: Int = 0,
    val closingHour: Int = 23,
    val maximumReservationTime: Double? = null,
    val checkinHour: String = "",
    val checkoutHour: String = "",
    val maxNights: Int = 1,
    val location: String? = null,
    val requiresStaffContact: Boolean = false,
    val isBillable: Boolean = false,
    val needsHeader: Boolean = false,
    val requiresPayment: Boolean = false,
    val isPaymentSupported: Boolean = false,
    val purchaseOptions: List<PurchaseOption> = emptyList(),
    val completeActionLabel: String? = null
) : Serializable

/** Something residents check out, such as a locker, with how many are free. */
data class Rentable(
    val name: String? = null,
    val description: String? = null,
    val instructions: String? = null,
    val availableCount: Int = 0,
    val totalCount: Int = 0
)

/** A rentable the user has checked out. */
data class UserRentable(val name: String = "", val unitNumber: String = "", val checkedOutAt: Calendar = Calendar.getInstance())
