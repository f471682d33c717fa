package com.garberen.android.auth

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.BuildingBranding

/**
 * Response of the user lookup endpoints.
 */
data class UserLookupResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("user_id")
    var userId: String?,
    @SerializedName("user_request_id")
    var userRequestId: String?,
    @SerializedName("branding")
    var buildingBranding: BuildingBranding?,
    @SerializedName("message")
    var message: String?,
    @SerializedName("available_buildings")
    var availableBuildings: List<AvailableBuilding>?
) {
    /**
     * @return True if the response is successful and contains a non-empty user_id
     */
    fun hasValidUserId(): Boolean {
        // Both checks are needed: a successful response may still carry a null or empty user_id.
        return success && !userId.isNullOrEmpty()
    }

    /**
     * @return True if the response is successful and contains a non-empty user_request_id
     */
    fun hasValidRequestId(): Boolean {
        // Same rule as hasValidUserId, applied to user_request_id, which is returned when a
        // request is pending instead of a user.
        return success && !userRequestId.isNullOrEmpty()
    }
}
