package com.garberen.android.model

/** A package waiting for the resident, as the packages card lists it. */
data class ResidentPackage(val id: String = "", val description: String = "", val receivedAt: String = "")

/** A finished maintenance request the resident may rate. */
data class MaintenanceReview(val id: String = "", val summary: String = "")

/** The rent card: the balance and when it is due, both as the server words them. */
data class RentCardData(val balance: String = "", val dueBy: String = "")

/** The lease renewal offer card: the offer and when the answer is due. */
data class LeaseRenewalOfferCardData(val id: String = "", val dueBy: String = "")
