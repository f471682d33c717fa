/*
 * Builds the navigation actions that leave the pets list. The registration action carries no
 * arguments. The edit action stores the pet id in its Bundle under the key petId.
 */
package com.garberen.android.ui.pets.list

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garberen.onelakeplace.R

class PetsListDirections private constructor() {
    /**
     * As a data class, two edit directions for the same id compare equal.
     */
    private data class ActionPetsListFragmentToEditPetFragment(private val petId: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_petsListFragment_to_editPetFragment
        override fun getArguments(): Bundle {
            return Bundle().apply { putString("petId", petId) }
        }
    }

    companion object Factory {
        fun toRegisterPet(): NavDirections =
            ActionOnlyNavDirections(R.id.action_petsListFragment_to_registerPetFragment)
        fun toEditPet(petId: String): NavDirections =
            ActionPetsListFragmentToEditPetFragment(petId)
    }
}
