/*
 * Holds a pending pet registration and, once it is signed, uploads a copy with the encoded
 * signature. Progress is reported through a state LiveData that starts as Idle.
 */
package com.garberen.android.ui.pets.register

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garberen.android.api.pets.PetRegistrationUploader
import com.garberen.android.api.pets.PetsApi
import com.garberen.android.model.PetRegistration
import com.garberen.android.util.BitmapEncoder
import com.garberen.android.util.errorMessage
import kotlinx.coroutines.launch
import java.io.IOException

class RegisterPetViewModel : ViewModel() {

  /**
   * The API client is created on the first upload, not when the view model is built.
   */
  private val petsApi by lazy { PetsApi.create() }

  private var petRegistration: PetRegistration? = null

  private val state = MutableLiveData<RegisterPetState>()

  init {
    state.value = RegisterPetState.Idle
  }

  fun getState(): LiveData<RegisterPetState> = state

  fun setPetRegistration(petRegistration: PetRegistration) {
    this.petRegistration = petRegistration
  }

  /**
   * Because this uses postValue it can be called from any thread, but Idle is applied later than
   * the registration is cleared.
   */
  fun reset() {
    state.postValue(RegisterPetState.Idle)
    petRegistration = null
  }

  fun sign(signatureBitmap: Bitmap) {
    // This sets the value synchronously, so sign must be called on the main thread.
    state.value = RegisterPetState.Submitting

    viewModelScope.launch {
      val signature = BitmapEncoder.encode(signatureBitmap)
      // Without a pending registration there is nothing to submit.
      val registration = (petRegistration ?: return@launch).copy(signature = signature)
      try {
        // copy leaves the stored registration unchanged, so after a failure it is still pending
        // and can be signed again.
        val response = PetRegistrationUploader.upload(petsApi, registration)
        if (response.isSuccessful) {
          state.postValue(RegisterPetState.Success)
        } else {
          // A non-successful HTTP response becomes SubmitFailure carrying whatever message
          // errorMessage extracts from the response.
          val message = response.errorMessage()
          state.postValue(RegisterPetState.SubmitFailure(errorMessage = message))
        }
      } catch (exception: IOException) {
        state.postValue(RegisterPetState.SubmitFailure(errorMessage = null))
      }
    }
  }
}
