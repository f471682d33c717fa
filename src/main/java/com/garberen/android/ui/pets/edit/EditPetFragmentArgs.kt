/*
 * Reads the required "petId" navigation argument from a Bundle. fromBundle throws
 * IllegalArgumentException when the key is absent, and also when the key is present but holds
 * null. No default is used in either case.
 */
package com.garberen.android.ui.pets.edit

import android.os.Bundle
import androidx.navigation.NavArgs

data class EditPetFragmentArgs(val petId: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EditPetFragmentArgs {
            // The bundle's class loader is set to this class's loader before any value is read.
            bundle.classLoader = EditPetFragmentArgs::class.java.classLoader
            val __petId : String?
            if (bundle.containsKey("petId")) {
                __petId = bundle.getString("petId")
                if (__petId == null) {
                    throw IllegalArgumentException("Argument \"petId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"petId\" is missing and does not have an android:defaultValue")
            }
            return EditPetFragmentArgs(__petId)
        }
    }
}
