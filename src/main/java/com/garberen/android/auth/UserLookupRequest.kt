package com.garberen.android.auth

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.UserLookup

/**
 * Wrapper for the user lookup request body.
 * The API expects the data to be in a "user" object, so this wrapper
 * provides that structure when serializing to JSON.
 *
 * @property userLookup The user lookup details
 */
data class UserLookupRequest(
    @SerializedName("user")
    val userLookup: UserLookup
)
