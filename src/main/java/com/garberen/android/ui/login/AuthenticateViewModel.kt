/*
 * Drives the sign-in flow as a single LiveData state that AuthenticateActivity renders. Every
 * submit goes through request, which marks the state as loading and launches a coroutine. Lookup
 * results pick the next step in onLookup, and the PIN and email routes both end in signIn. The
 * user and request ids from a lookup are kept in LoginStore for the later PIN check.
 */
package com.garberen.android.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.auth.AuthenticationApi
import com.garberen.android.auth.CurrentUserApi
import com.garberen.android.auth.UserLookupResponse
import com.garberen.android.auth.checkActivationCode
import com.garberen.android.auth.lookupUserByPhone
import com.garberen.android.auth.lookupUserWithDetails
import com.garberen.android.model.BuildingBranding
import com.garberen.android.ui.login.AuthenticateViewState.Step
import com.garberen.android.ui.login.AuthenticateViewState.ViewError
import com.garberen.android.util.Branding
import com.garberen.android.util.GsonProvider
import com.garberen.android.util.errorMessage
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException

/**
 * The sign-in steps: a phone number is looked up, or the user's details when the phone is
 * unknown, then the activation PIN sent to the user (or their pending request) gives a token;
 * email and password give one too. The token's user is saved and the step becomes SIGNED_IN.
 */
class AuthenticateViewModel(private val branding: Branding, private val loginStore: LoginStore) : ViewModel() {

    private val authApi by lazy { AuthenticationApi.create() }
    private val userApi by lazy { CurrentUserApi.create() }

    private val state = MutableLiveData(AuthenticateViewState(step = Step.PHONE_ENTRY))
    val viewState: LiveData<AuthenticateViewState> = state

    /**
     * Set by submitPhone and sent again by submitDetails; it stays empty if details are sent
     * before any phone step.
     */
    private var phone = ""

    fun goTo(step: Step) {
        // A fresh state drops loading and error. Only the building list carries over.
        state.value = AuthenticateViewState(step = step, animate = true, buildings = state.value?.buildings)
    }

    fun submitPhone(phone: String) = request {
        this.phone = phone
        // An unknown phone leads to the details form, while submitDetails falls back to
        // UNABLE_TO_FIND_USER instead.
        onLookup(authApi.lookupUserByPhone(phone), Step.MORE_INFO_ENTRY)
    }

    fun submitDetails(firstName: String, lastName: String, email: String, unit: String, building: String?) = request {
        onLookup(authApi.lookupUserWithDetails(firstName, lastName, email, phone, unit, building), Step.UNABLE_TO_FIND_USER)
    }

    fun submitCode(code: String) = request {
        signIn(authApi.checkActivationCode(code, loginStore.getUserId(), loginStore.getUserRequestId()))
    }

    fun submitEmailLogin(email: String, password: String) = request {
        signIn(authApi.login(email, password))
    }

    /** A found user or request goes on to the code; buildings to pick from go to the picker. */
    private fun onLookup(response: Response<UserLookupResponse>, notFoundStep: Step) {
        val body = response.body()
        // Order matters: a valid user or request id wins even if buildings or a message came too.
        // A body with no ids, no buildings and a null message goes to notFoundStep.
        when {
            body == null -> fail(response.errorMessage())
            body.hasValidUserId() || body.hasValidRequestId() -> {
                loginStore.setUserId(body.userId)
                loginStore.setUserRequestId(body.userRequestId)
                body.buildingBranding?.let { branding.saveBranding(it) }
                goTo(Step.CODE_ENTRY)
            }
            !body.availableBuildings.isNullOrEmpty() ->
                state.value = AuthenticateViewState(step = Step.PROPERTY_PICKER, animate = true, buildings = body.availableBuildings)
            body.message != null -> fail(body.message)
            else -> goTo(notFoundStep)
        }
    }

    /** Takes the token from a PIN check or login and saves its user. */
    private suspend fun signIn(response: Response<ResponseBody>) {
        // A missing body, or JSON without a token, fails with the response's own error message.
        val token = response.body()?.string()?.let { JSONObject(it).optString("token", null) }
            ?: return fail(response.errorMessage())
        val userResponse = userApi.getCurrentUserWithToken(token)
        val user = userResponse.body()?.string()?.let { JSONObject(it) } ?: return fail(userResponse.errorMessage())
        // The token and user are stored only after the user fetch succeeds, so a failed fetch
        // leaves no token saved.
        AppPreferences.instance.authToken = token
        Application.getInstance().saveFromJson(user)
        val brandingJson = user.optJSONObject("branding")
        // A user without branding clears any branding saved earlier during lookup.
        if (brandingJson != null) {
            branding.saveBranding(GsonProvider.gson.fromJson(brandingJson.toString(), BuildingBranding::class.java))
        } else {
            branding.clearBranding()
        }
        state.value = AuthenticateViewState(step = Step.SIGNED_IN)
    }

    private fun fail(message: String?) {
        // A null message becomes EmptyError, which the screen shows as the network error text.
        state.value = state.value!!.copy(isLoading = false, animate = false,
            error = if (message == null) ViewError.EmptyError else ViewError.MessageError(message))
    }

    private fun request(block: suspend () -> Unit) {
        // Clears the previous error and turns off the step animation before the work starts.
        state.value = state.value!!.copy(isLoading = true, error = ViewError.NoError, animate = false)
        viewModelScope.launch {
            try {
                block()
            } catch (e: IOException) {
                state.value = state.value!!.copy(isLoading = false, error = ViewError.MessageError(null))
            }
        }
    }
}
