/*
 * The steps of submitting a signed pet registration, with an optional message on failure.
 */
package com.garberen.android.ui.pets.register

sealed class RegisterPetState {

  object Idle : RegisterPetState()

  object Submitting : RegisterPetState()

  object Success : RegisterPetState()

  data class SubmitFailure(val errorMessage: String?) : RegisterPetState()
}
