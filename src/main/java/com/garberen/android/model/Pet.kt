package com.garberen.android.model

import org.threeten.bp.LocalDate

/** A pet as the backend lists it; species is one of pet_form_species, lower-cased. */
data class Pet(
    val id: String = "",
    val name: String = "",
    val birthday: LocalDate? = null,
    val species: String = "",
    val otherText: String? = null,
    val breed: String? = null,
    val color: String? = null,
    val weight: Int? = null,
    val licenseNumber: String? = null,
    val cityOfLicense: String? = null,
    val lastRabiesShotAt: LocalDate? = null,
    val hasEmergencyMedicalContact: Boolean = false,
    val vet: String? = null,
    val vetAddress: String? = null,
    val vetPhone: String? = null,
    val houseTrained: Boolean = false,
    val therapyOrServiceAnimal: Boolean = false,
    val photoUrl: String? = null,
    val registrationStatus: String? = null
)

/** The changes to a registered pet; imagePath holds a new photo as base64 JPEG, null keeps the old one. */
data class PetForm(
    val id: String,
    val name: String,
    val birthday: LocalDate?,
    val species: String,
    val otherText: String?,
    val breed: String?,
    val color: String?,
    val weight: Int?,
    val licenseNumber: String?,
    val cityOfLicense: String?,
    val lastRabiesShotAt: LocalDate?,
    val hasEmergencyMedicalContact: Boolean,
    val vet: String?,
    val vetAddress: String?,
    val vetPhone: String?,
    val houseTrained: Boolean,
    val therapyOrServiceAnimal: Boolean,
    val imagePath: String?
)

/** A new pet's registration; imageData and signature are base64 JPEG. */
data class PetRegistration(
    val uuid: String,
    val name: String,
    val birthday: LocalDate?,
    val color: String,
    val weight: Int?,
    val species: String,
    val otherSpecies: String,
    val breed: String,
    val cityOfLicense: String,
    val licenseNumber: String,
    val lastRabiesShotAt: LocalDate?,
    val hasEmergencyContact: Boolean,
    val vet: String,
    val vetPhone: String,
    val vetAddress: String,
    val houseTrained: Boolean,
    val therapyOrServiceAnimal: Boolean,
    val termsAndConditionsAccepted: Boolean,
    val imageData: String?,
    val signature: String? = null
)
