package com.garberen.android.auth

import com.google.gson.annotations.SerializedName

/**
 * A building returned by the user lookup endpoint.
 *
 * @property id Id of the building
 * @property name Display name of the building
 */
data class AvailableBuilding(
    @SerializedName("id") var id: String?,
    @SerializedName("name") var name: String?
)
