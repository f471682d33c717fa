package com.garberen.android.auth

import com.garberen.android.api.Api
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * API for user authentication and user lookup operations.
 */
interface AuthenticationApi {

    /**
     * Checks an activation PIN against a looked-up user or user request. The raw body is returned
     * so callers can read whatever shape the backend sends.
     */
    @POST("user_lookup/check_activation_pin")
    suspend fun checkActivationPin(@Body body: CheckActivationCodeRequestBody): Response<ResponseBody>

    /**
     * Looks up a user by phone number alone, wrapped under a "user" object.
     */
    @POST("user_lookup/lookup_by_phone")
    suspend fun lookupByPhone(@Body body: UserLookupRequest): Response<UserLookupResponse>

    /**
     * Authenticates a user with their email and password.
     */
    @FormUrlEncoded
    @POST("tokens")
    suspend fun login(@Field("email") email: String, @Field("password") password: String): Response<ResponseBody>

    /**
     * Looks up a user by their full details.
     */
    @POST("user_lookup/lookup")
    suspend fun lookupUser(@Body body: UserLookupRequest): Response<UserLookupResponse>

    /**
     * Creates AuthenticationApi instances from the shared Retrofit configuration.
     */
    companion object {
        /**
         * Creates a new instance of the AuthenticationApi interface.
         */
        fun create(): AuthenticationApi {
            // Every call shares the base URL, converters and interceptors of the common Retrofit
            // instance.
            return Api.retrofit().create(AuthenticationApi::class.java)
        }
    }
}
