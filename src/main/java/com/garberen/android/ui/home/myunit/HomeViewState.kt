package com.garberen.android.ui.home.myunit

import com.garberen.android.model.User

/**
 * A data class that's used to represent what this screen is currently supposed to show.
 */
data class HomeViewState(
    val isLoading: Boolean = false,

    val error: HomeError = HomeError.NoError,

    val user: User? = null,

    val shouldLogout: Boolean = false,

    val shouldPromptShapeshifter: Boolean = false
) {
    /**
     * NoError is the default state; MessageError may carry a null message, so the view must supply
     * its own fallback text.
     */
    sealed class HomeError {
        object NoError : HomeError()
        data class MessageError(val message: String?) : HomeError()
    }
}
