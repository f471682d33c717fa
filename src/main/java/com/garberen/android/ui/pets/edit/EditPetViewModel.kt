/*
 * Turns one pet from the shared pets list into edit-screen states and runs saves and deletes. The
 * pet resource feeds a MediatorLiveData through PetStateObserver: LOADING becomes Initial, ERROR
 * becomes Error and SUCCESS becomes Loaded. updatePet and deletePet post Saving or Deleting first,
 * then the result, from a coroutine in viewModelScope. isUpdateApplicable reads the latest pet
 * resource directly and is true only once a loaded pet differs from the form.
 */
package com.garberen.android.ui.pets.edit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garberen.android.model.Pet
import com.garberen.android.model.PetForm
import com.garberen.android.ui.pets.PetsRepository
import com.garberen.android.ui.pets.Resource
import com.garberen.android.util.errorMessage
import kotlinx.coroutines.launch
import java.io.IOException

class EditPetViewModel(
    private val petId: String,
    private val petsRepository: PetsRepository
) : ViewModel() {

    /**
     * Though lazy, this is built during construction, because init passes it to addSource.
     */
    private val pet: LiveData<Resource<Pet>> by lazy {
        petsRepository.getPetById(petId)
    }

    private val state: MediatorLiveData<PetEditState> = MediatorLiveData()

    init {
        // The mediator only follows pet while state has an active observer, so until then
        // pet.value stays null.
        state.addSource(pet, PetStateObserver(state))
    }

    fun observeState(): LiveData<PetEditState> {
        return state
    }

    fun isUpdateApplicable(petUpdate: PetForm): Boolean {
        // With no resource yet, the form counts as unchanged and false is returned.
        val currentState = pet.value ?: return false

        return when (currentState.status) {
            Resource.Status.LOADING -> {
                false
            }
            Resource.Status.ERROR -> {
                false
            }
            Resource.Status.SUCCESS -> {
                val pet = requireNotNull(currentState.data) { "Pet was null when resource was success" }
                hasChanges(petUpdate, pet)
            }
        }
    }

    fun updatePet(petUpdate: PetForm) {
        state.postValue(PetEditState.Saving)

        viewModelScope.launch {
            try {
                val response = petsRepository.updatePet(petId, petUpdate)
                if (response.isSuccessful) {
                    state.postValue(PetEditState.Saved)
                } else {
                    state.postValue(PetEditState.SubmittingError(response.errorMessage()))
                }
            } catch (ioException: IOException) {
                state.postValue(PetEditState.SubmittingError(null))
            }
        }
    }

    fun deletePet() {
        // Posts Deleting before the delete runs, and Deleted after it succeeds.
        state.postValue(PetEditState.Deleting)

        viewModelScope.launch {
            try {
                val response = petsRepository.deletePet(petId)
                if (response.isSuccessful) {
                    state.postValue(PetEditState.Deleted)
                } else {
                    state.postValue(PetEditState.DeletingError(response.errorMessage()))
                }
            } catch (ioException: IOException) {
                state.postValue(PetEditState.DeletingError(null))
            }
        }
    }

    private class PetStateObserver(
        private val state: MediatorLiveData<PetEditState>
    ) : Observer<Resource<Pet>> {
        override fun onChanged(value: Resource<Pet>) {
            handleResource(value)
        }

        fun handleResource(resource: Resource<Pet>) {
            when (resource.status) {
                // A later refresh of the pets list sets the screen back to Initial, even after
                // Loaded.
                Resource.Status.LOADING -> state.value =
                    PetEditState.Initial
                Resource.Status.ERROR -> state.value =
                    PetEditState.Error(resource.message)
                Resource.Status.SUCCESS -> {
                    val pet = requireNotNull(resource.data) { "Pet was null when resource was success" }
                    state.value = PetEditState.Loaded(pet)
                }
            }
        }
    }
}
