/*
 * Owns one PetsRepository, built on PetsApi.create(), for this ViewModel's lifetime.
 */
package com.garberen.android.ui.pets

import androidx.lifecycle.ViewModel
import com.garberen.android.api.pets.PetsApi

class PetsViewModel : ViewModel() {
    val repository: PetsRepository = PetsRepository(PetsApi.create())
}
