package com.garberen.android.model

/** The signed-in user's building. */
data class Building(
    val id: String = "",
    val name: String = "",
    val address: String? = null,
    val emergencyPhone: String? = null,
    val paymentPortalUrl: String = "",
    val airbnbUrl: String = "",
    val legalText: String? = null,
    val petRegistrationText: String? = null,
    val termsAndConditionsUrl: String? = null,
    val unitEntryAuthorizationText: String? = null,
    val subheaderText: String? = null,
    val tiles: List<BuildingTile> = emptyList()
)
