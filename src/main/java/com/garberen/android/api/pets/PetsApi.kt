/*
 * Lists, registers, updates and deletes the signed-in user's pets. getPets returns a Call to
 * enqueue or execute. The other three suspend and return the raw Response, so they must be called
 * from a coroutine, and the caller checks isSuccessful itself.
 */
package com.garberen.android.api.pets

import com.garberen.android.api.Api
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.Pet
import com.garberen.android.model.PetForm
import com.garberen.android.model.PetRegistration
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The signed-in user's pets. */
interface PetsApi {

    @GET("pets")
    fun getPets(): Call<List<Pet>>

    @POST("pets")
    suspend fun registerPet(@Body registration: PetRegistration): Response<SuccessResponse>

    @PUT("pets/{id}")
    suspend fun updatePet(@Path("id") petId: String, @Body form: PetForm): Response<SuccessResponse>

    /**
     * With Unit as the body type, no body is parsed and only the status matters.
     */
    @DELETE("pets/{id}")
    suspend fun deletePet(@Path("id") petId: String): Response<Unit>

    companion object {
        fun create(): PetsApi = Api.retrofit().create(PetsApi::class.java)
    }
}

/** Sends a pet's registration (photo and signature inside it) or its changes. */
object PetRegistrationUploader {

    /**
     * A non-2xx status comes back inside the Response rather than thrown; a network failure still
     * throws from the suspended call.
     */
    suspend fun upload(api: PetsApi, registration: PetRegistration) = api.registerPet(registration)

    suspend fun update(api: PetsApi, petId: String, form: PetForm) = api.updatePet(petId, form)
}
