/*
 * Models the edit screen's states as a closed set: loading a pet, then saving or deleting it, each
 * with its own error and finished state.
 */
package com.garberen.android.ui.pets.edit

import com.garberen.android.model.Pet

sealed class PetEditState {
    object Initial : PetEditState()
    data class Loaded(val pet: Pet) : PetEditState()
    data class Error(val message: String?) : PetEditState()

    object Saving : PetEditState()
    data class SubmittingError(val message: String?) : PetEditState()
    object Saved : PetEditState()

    object Deleting : PetEditState()
    data class DeletingError(val message: String?) : PetEditState()
    object Deleted : PetEditState()
}
