package com.garberen.android.auth

import com.garberen.android.api.Api
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * API for fetching the current user.
 */
interface CurrentUserApi {
    /**
     * Fetches the current user with whatever token the shared Retrofit configuration supplies. Use
     * the token overload when that token is not yet stored.
     */
    @GET("users/current")
    suspend fun getCurrentUser(): Response<ResponseBody>

    /**
     * Fetches the current user, passing the given user token explicitly as the HTTP header.
     */
    @GET("users/current")
    suspend fun getCurrentUserWithToken(@Header(Api.TOKEN_HEADER) token: String): Response<ResponseBody>

    /**
     * Creates CurrentUserApi instances from the shared Retrofit configuration.
     */
    companion object {
        /**
         * Creates a new instance of the CurrentUserApi interface.
         */
        fun create() = Api.retrofit().create(CurrentUserApi::class.java)
    }
}
