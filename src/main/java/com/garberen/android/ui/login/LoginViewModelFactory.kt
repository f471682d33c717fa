/*
 * Builds an AuthenticateViewModel from the branding and login store it is given.
 */
package com.garberen.android.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garberen.android.util.Branding

class LoginViewModelFactory(
    private val branding: Branding,
    private val loginStore: LoginStore
) : ViewModelProvider.Factory {

    /**
     * modelClass is not checked; the result is always an AuthenticateViewModel cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AuthenticateViewModel(branding, loginStore) as T
    }
}
