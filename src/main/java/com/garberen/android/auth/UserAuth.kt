package com.garberen.android.auth

import com.garberen.android.model.UserLookup
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Extension function for checking activation codes.
 * This is the same as AuthenticationApi.checkActivationPin but without having to manually create a request body.
 * @return the HTTP response
 */
suspend fun AuthenticationApi.checkActivationCode(activationCode: String, userId: String?, userRequestId: String?): Response<ResponseBody> {
    // userId and userRequestId may both be null; only the fields a prior lookup returned need be
    // passed.
    val requestBody = CheckActivationCodeRequestBody(activationCode, userId, userRequestId)
    // Delegates unchanged, so the returned response is exactly the one from checkActivationPin.
    return this.checkActivationPin(requestBody)
}

/**
 * Extension function for performing a user lookup by phone.
 * This is the same as AuthenticationApi.lookupByPhone but without having to manually create a request body.
 * @return the HTTP response
 */
suspend fun AuthenticationApi.lookupUserByPhone(phone: String): Response<UserLookupResponse> {
    // Only the phone is set on UserLookup here, so the other lookup fields take that constructor's
    // defaults.
    val requestBody = UserLookupRequest(UserLookup(phone))
    return this.lookupByPhone(requestBody)
}

/**
 * Look up user details with full user information and optional building.
 * This is the same as AuthenticationApi.lookupUser but without having to manually create a request body.
 *
 * @param firstName User's first name
 * @param lastName User's last name
 * @param email User's email address
 * @param phone User's phone number
 * @param unit User's unit/apartment number
 * @param building Building id (optional)
 * @return the HTTP response
 */
suspend fun AuthenticationApi.lookupUserWithDetails(
    firstName: String,
    lastName: String,
    email: String,
    phone: String,
    unit: String,
    building: String?
): Response<UserLookupResponse> {
    // building may be null when the user has not yet picked one of the available buildings.
    val requestBody = UserLookupRequest(UserLookup(firstName, lastName, email, phone, unit, building))
    return this.lookupUser(requestBody)
}
