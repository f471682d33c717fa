/*
 * Turns the repository's observed pets resource into list screen states. Each emitted Resource
 * passes through PetsStateMapper, so observers of state only ever see Loading, Loaded or Error.
 */
package com.garberen.android.ui.pets.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.garberen.android.model.Pet
import com.garberen.android.ui.pets.PetsRepository
import com.garberen.android.ui.pets.Resource
import com.garberen.android.ui.pets.Resource.Status

class PetsListViewModel(private val petsRepository: PetsRepository) : ViewModel() {

  /**
   * Each read calls observePets again and wraps it in a new mapped LiveData, so observe the
   * instance you read instead of reading state repeatedly.
   */
  val state: LiveData<PetsListState>
    get() = Transformations.map(petsRepository.observePets(), PetsStateMapper::apply)
}

private object PetsStateMapper {
  fun apply(resource: Resource<List<Pet>>): PetsListState {
    return when (resource.status) {
      Status.LOADING -> PetsListState.Loading
      Status.SUCCESS -> {
        // A success that carries no data throws instead of becoming an empty list.
        PetsListState.Loaded(
            resource.data
                ?: throw IllegalArgumentException("Pets was null when the resource returned success"))
      }
      Status.ERROR -> PetsListState.Error(resource.message)
    }
  }
}
