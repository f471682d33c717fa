/*
 * Gson serializes this request body for the activation-pin check, naming the JSON keys
 * activation_pin, user_id and user_request_id.
 */
package com.garberen.android.auth

import com.google.gson.annotations.SerializedName

data class CheckActivationCodeRequestBody(
    @SerializedName("activation_pin")
    val activationCode: String,
    @SerializedName("user_id")
    val userId: String?,
    @SerializedName("user_request_id")
    val userRequestId: String?)
