package com.garberen.android.ui.pets

import k.c.a.f_2

/**
 * Form-side copy of a pet's fields; nullable fields are optional, and birthday and last rabies
 * shot use the f_2 type.
 */
data class PetFormPet(
    val name: String,
    val birthday: f_2?,
    val species: String,
    val otherText: String?,
    val breed: String?,
    val color: String?,
    val weight: Int?,
    val licenseNumber: String?,
    val cityOfLicense: String?,

    val lastRabiesShotAt: f_2?,

    val hasEmergencyMedicalContact: Boolean,

    val vet: String?,
    val vetAddress: String?,
    val vetPhone: String?,

    val houseTrained: Boolean,
    val therapyOrServiceAnimal: Boolean
)
