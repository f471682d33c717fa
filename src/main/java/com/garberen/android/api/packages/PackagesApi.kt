package com.garberen.android.api.packages

import com.garberen.android.api.Api
import com.garberen.android.api.GenericResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.PUT
import retrofit2.http.Path

/** Resident self-serve packages: checking one out with the resident's signature. */
interface PackagesApi {
    /** Checks the package out; the signature is a base64 JPEG. */
    @FormUrlEncoded
    @PUT("packages/{id}")
    fun updatePackage(@Path("id") id: String, @Field("signature") signature: String): Call<GenericResponse>

    companion object {
        // The signature goes as a form field, so the "+" and "/" of base64 are percent-escaped in
        // the body.
        fun create(): PackagesApi = Api.retrofit().create(PackagesApi::class.java)
    }
}
