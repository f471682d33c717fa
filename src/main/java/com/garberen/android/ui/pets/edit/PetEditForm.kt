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
 * value. Birthday, species, weight, the rabies date and the flags must match exactly. Any picked
 * photo (imagePath) always counts as a change.
 */
private fun compareFields(form: PetForm, pet: Pet): Boolean {
    return !(form.name == pet.name
            && form.birthday == pet.birthday
            && form.species == pet.species
            && form.otherText == (pet.otherText ?: "")
            && form.breed == (pet.breed ?: "")
            && form.color == (pet.color ?: "")
            && form.weight == pet.weight
            && form.licenseNumber == (pet.licenseNumber ?: "")
            && form.cityOfLicense == (pet.cityOfLicense ?: "")
            && form.lastRabiesShotAt == pet.lastRabiesShotAt
            && form.hasEmergencyMedicalContact == pet.hasEmergencyMedicalContact
            && form.vet == (pet.vet ?: "")
            && form.vetAddress == (pet.vetAddress ?: "")
            && form.vetPhone == (pet.vetPhone ?: "")
            && form.houseTrained == pet.houseTrained
            && form.therapyOrServiceAnimal == pet.therapyOrServiceAnimal
            && form.imagePath == null)
}
