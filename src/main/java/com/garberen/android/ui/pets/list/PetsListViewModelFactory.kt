/*
 * Lets ViewModelProvider build a PetsListViewModel around its repository; create ignores
 * modelClass and returns that view model through an unchecked cast.
 */
package com.garberen.android.ui.pets.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garberen.android.ui.pets.PetsRepository

class PetsListViewModelFactory(private val petsRepository: PetsRepository) :
    ViewModelProvider.Factory {

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel?> create(modelClass: Class<T>): T {
    return PetsListViewModel(petsRepository) as T
  }
}
