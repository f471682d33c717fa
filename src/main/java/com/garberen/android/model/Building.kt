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
    val tiles: List<BuildingTile> = emptyList(),
    val pickLists: List<PickList> = emptyList(),
    val settings: Settings = Settings()
) {
    /**
     * An empty list means the building has no pick lists, and the empty default makes a building
     * parsed without any answer false here.
     */
    fun hasPickLists() = pickLists.isNotEmpty()

    /** The building's settings: the terms a resident accepts when registering an authorized entrant. */
    data class Settings(val termsAndConditions: String = "")
}
