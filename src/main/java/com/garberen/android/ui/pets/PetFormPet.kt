package com.garberen.android.ui.pets

import org.threeten.bp.LocalDate

/**
 * Form-side copy of a pet's fields; nullable fields are optional, and birthday and last rabies
 * shot are LocalDate.
 */
data class PetFormPet(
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
    val therapyOrServiceAnimal: Boolean
)
