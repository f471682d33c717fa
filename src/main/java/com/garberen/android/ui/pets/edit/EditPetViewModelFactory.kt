package com.garberen.android.ui.pets.edit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garberen.android.ui.pets.PetsRepository

/**
 * Builds EditPetViewModel with a fixed pet id and repository. The requested modelClass is never
 * checked, and the cast to T is unchecked.
 */
class EditPetViewModelFactory(
    private val petId: String,
    private val petsRepository: PetsRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return EditPetViewModel(petId, petsRepository) as T
    }
}
