package com.garberen.android.ui.login

import com.garberen.android.auth.AvailableBuilding

/**
 * All of the information needed to provide a facsimile of "logic" to the UI.
 *
 * @property step       The "step" the Login UI is currently on
 * @property isLoading  If any type of operation is in progress
 * @property error      If any type of error occurred
 * @property animate    If any animations or transitions should happen on the next layout
 * @property buildings  Set of buildings available to the user if on the building list step
 */
data class AuthenticateViewState(
    val isLoading: Boolean = false,
    val error: ViewError = ViewError.NoError,
    val animate: Boolean = false,
    val buildings: List<AvailableBuilding>? = null,
    val step: Step
) {
    /**
     * EmptyError is distinct from NoError, so a failure without text is still reported;
     * MessageError may itself carry a null message.
     */
    sealed class ViewError {
        object NoError : ViewError()
        object EmptyError : ViewError()
        data class MessageError(val message: String?) : ViewError()
    }

    /**
     * The order lists the login screens; the values here carry no ordinal logic.
     */
    enum class Step {
        PHONE_ENTRY,
        CODE_ENTRY,
        MORE_INFO_ENTRY,
        UNABLE_TO_FIND_USER,
        PROPERTY_PICKER,
        EMAIL_LOGIN,
        SIGNED_IN
    }
}
