/*
 * Keeps home-screen state in LiveData and refreshes the current user from the API. The state
 * starts from the user cached on Application. refreshCurrentUser posts a loading state, fetches in
 * viewModelScope, then posts one of three results: the saved user with a branding prompt flag, a
 * logout request on 401, or an error message. Branding in the response is saved and its logo
 * cached when missing; if the response has no branding, the stored branding is cleared.
 */
package com.garberen.android.ui.home.myunit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garberen.android.Application
import com.garberen.android.auth.CurrentUserApi
import com.garberen.android.model.BuildingBranding
import com.garberen.android.util.Branding
import com.garberen.android.util.GsonProvider
import com.garberen.android.util.errorMessage
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException

class HomeViewModel(private val userApi: CurrentUserApi, private val branding: Branding) : ViewModel() {
  /**
   * Each update posts a whole HomeViewState, either copied from the current one or built anew.
   */
  private val userState: MutableLiveData<HomeViewState> = MutableLiveData()

  init {
    userState.value = HomeViewState(user = Application.getInstance().currentUser)
  }

  fun getUserLiveData(): LiveData<HomeViewState> = userState

  fun refreshCurrentUser() {
    // Copying keeps the shown user while only the loading flag changes.
    userState.postValue(userState.value?.copy(isLoading = true))

    viewModelScope.launch {
      val response = try {
        userApi.getCurrentUser()
      } catch (ex: IOException) {
        // A network failure ends loading with a null error message and keeps the current user.
        userState.postValue(userState.value?.copy(
          isLoading = false,
          error = HomeViewState.HomeError.MessageError(null)
        ))
        return@launch
      }

      val body = response.body()

      if (response.isSuccessful && body != null) {
        // Update User model with fresh response
        val jsonObj = JSONObject(body.string())
        Application.getInstance().saveFromJson(jsonObj)

        var shouldPromptShapeshifter = false

        if (jsonObj.has("branding")) {
          val brandingObj = GsonProvider.gson.fromJson(jsonObj.getString("branding"), BrandingTypeToken().type) as BuildingBranding
          branding.saveBranding(brandingObj)
          // The prompt needs all three: custom branding exists, is not yet applied, and is
          // allowed.
          shouldPromptShapeshifter = branding.isCustomBrandingAvailable() && !branding.isCustomBrandingApplied() && branding.isCustomBrandingAllowed()

          // If logo has not been cached, cache it
          if (!branding.getLogoFile().exists()) branding.cacheLogo()
        } else {
          branding.clearBranding()
        }

        // A fresh state rather than a copy, built from the user that saveFromJson just updated.
        userState.postValue(HomeViewState(
          user = Application.getInstance().currentUser,
          shouldPromptShapeshifter = shouldPromptShapeshifter
        ))
      } else if (response.code() == 401) {
        // A 401 posts a state carrying only the logout flag; the user field is not filled in.
        userState.postValue(HomeViewState(
          shouldLogout = true
        ))
      } else {
        val userMessage = response.errorMessage()
        userState.postValue(userState.value?.copy(
          isLoading = false,
          error = HomeViewState.HomeError.MessageError(userMessage)
        ))
      }
    }
  }
}
