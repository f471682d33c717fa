/*
 * Keeps one pets list as observable loading, success or error state and fills it from PetsApi
 * through an asynchronous Retrofit callback. observePets starts each fetch, and getPetById derives
 * a single-pet view from that same list without fetching on its own. Update and delete are suspend
 * calls passed straight to the API layer.
 */
package com.garberen.android.ui.pets

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.pets.PetRegistrationUploader
import com.garberen.android.api.pets.PetsApi
import com.garberen.android.model.Pet
import com.garberen.android.model.PetForm
import com.garberen.android.util.errorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PetsRepository(private val petsApi: PetsApi) {

    private val pets = MutableLiveData<Resource<List<Pet>>>()

    private fun refreshPets() {
        // The previous list is carried into LOADING so observers can keep showing it during a
        // refresh; postValue is used because the callbacks may not run on the main thread.
        pets.postValue(Resource.loading(pets.value?.data))

        petsApi.getPets().enqueue(object : Callback<List<Pet>> {
            override fun onResponse(call: Call<List<Pet>>?, response: Response<List<Pet>>) {
                val responseBody = response.body()
                if (response.isSuccessful && responseBody != null) {
                    pets.postValue(Resource.success(responseBody))
                } else {
                    val error = response.errorMessage()
                    pets.postValue(Resource.error(error))
                }
            }

            override fun onFailure(call: Call<List<Pet>>?, t: Throwable) {
                // A transport failure gives an error with a null message and no data, so the
                // previous list is dropped.
                pets.postValue(Resource.error(null))
            }
        })
    }

    fun observePets(): LiveData<Resource<List<Pet>>> {
        // Every call starts a new request, even while one is still running.
        refreshPets()

        return pets
    }

    fun getPetById(petId: String): LiveData<Resource<Pet>> {
        return Transformations.map(pets, PetByIdMapper(petId))
    }

    // Picks the pet with the given id out of the pets list resource.
    private class PetByIdMapper(private val petId: String) : Function<Resource<List<Pet>>, Resource<Pet>> {
        override fun apply(input: Resource<List<Pet>>): Resource<Pet> {
            return when (input.status) {
                Resource.Status.SUCCESS -> {
                    // An id that is not in the list, or a null list, still gives SUCCESS, but with
                    // null data.
                    val pet = (input.data ?: emptyList()).find { it.id == petId }
                    Resource.success(pet)
                }
                Resource.Status.ERROR -> Resource.error(input.message)
                // The cached list is not mapped through, so the single pet reads as empty during
                // any refresh.
                Resource.Status.LOADING -> Resource.loading(null)
            }
        }
    }

    suspend fun updatePet(petId: String, petUpdate: PetForm): Response<SuccessResponse> {
        return PetRegistrationUploader.update(petsApi, petId, petUpdate)
    }

    suspend fun deletePet(petId: String): Response<Unit> {
        return petsApi.deletePet(petId)
    }
}
