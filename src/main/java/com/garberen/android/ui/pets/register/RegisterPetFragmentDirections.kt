/*
 * Supplies the argument-free navigation action from the pet registration screen to the signature
 * screen.
 */
package com.garberen.android.ui.pets.register

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garberen.onelakeplace.R

class RegisterPetFragmentDirections {
  companion object {
    fun toRegisterPetSignature(): NavDirections =
        ActionOnlyNavDirections(R.id.action_registerPetFragment_to_registerPetSignatureFragment)
  }
}
