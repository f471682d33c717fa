/*
 * Three states the pets list can be in: loading, loaded with pets, or failed.
 */
package com.garberen.android.ui.pets.list

import com.garberen.android.model.Pet

sealed class PetsListState {

  object Loading : PetsListState()

  data class Loaded(val pets: List<Pet>) : PetsListState()

  data class Error(val errorMessage: String?) : PetsListState()
}
