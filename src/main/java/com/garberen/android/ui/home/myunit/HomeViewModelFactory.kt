package com.garberen.android.ui.home.myunit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garberen.android.auth.CurrentUserApi
import com.garberen.android.util.Branding

/**
 * Gives ViewModelProvider a HomeViewModel built from the given user API and branding, cast to
 * whichever class is requested.
 */
class HomeViewModelFactory(
  private val userApi: CurrentUserApi,
  private val branding: Branding
) : ViewModelProvider.Factory {

  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return HomeViewModel(userApi, branding) as T
  }
}
