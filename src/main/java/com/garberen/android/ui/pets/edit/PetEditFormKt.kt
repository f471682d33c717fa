package com.garberen.android.ui.pets.edit

import com.garberen.android.model.Pet
import com.garberen.android.model.PetForm

/**
 * True if any fields in the form are different from those present in the pet.
 */
fun hasChanges(form: PetForm, pet: Pet) =
    compareFields(form, pet)


/**
 * Null optional text fields on the pet count as "" so an empty form field matches a pet with no
 * value. Birthday, gender, size, flags and type must match exactly. Any selected photoFile always
 * counts as a change.
 */
private fun compareFields(form: PetForm, pet: Pet): Boolean {
    return !(form.name == pet.name
            && form.birthday == pet.birthday
            && form.gender == pet.gender
            && form.breed == (pet.breed ?: "")
            && form.coatColor == (pet.coatColor ?: "")
            && form.markings == (pet.markings ?: "")
            && form.neutered == pet.neutered
            && form.microchipNumber == (pet.microchipNumber ?: "")
            && form.veterinarian == (pet.veterinarian ?: "")
            && form.size == pet.size
            && form.isServiceAnimal == pet.isServiceAnimal
            && form.license == (pet.license ?: "")
            && form.tagNumber == (pet.tagNumber ?: "")
            && form.notes == (pet.notes ?: "")
            && form.isVaccinated == pet.isVaccinated
            && form.petType == pet.petType
            && form.photoFile == null)
}
