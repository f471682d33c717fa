/*
 * Hosts every sign-in screen as a sibling container in one constraint layout and shows only the
 * container for the view model's current step. Buttons read the inputs and pass them to the view
 * model. The observed state then decides the visible container, its error text, whether buttons
 * are enabled and the building choices. Reaching SIGNED_IN, or finding a stored token at launch,
 * replaces this activity with the home screen.
 */
package com.garberen.android.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garberen.android.AppPreferences
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.android.ui.login.AuthenticateViewState.Step
import com.garberen.android.ui.login.AuthenticateViewState.ViewError
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.trimmedInput
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_authenticate.*

/**
 * The program's start: signs the user in through the steps of [AuthenticateViewModel], then opens
 * the home screen. A stored token opens the home screen at once.
 */
class AuthenticateActivity : BrandedActivity() {

    override val screenName = "Login"

    private lateinit var viewModel: AuthenticateViewModel

    /** Each step's container, and the error text it shows. */
    private val steps by lazy {
        mapOf(
            Step.PHONE_ENTRY to (R.id.authEnterPhoneContainer to authEnterPhoneErrorText),
            Step.CODE_ENTRY to (R.id.authEnterCodeContainer to authEnterCodeErrorText),
            Step.MORE_INFO_ENTRY to (R.id.authEnterMoreInfoContainer to authEnterMoreInfoErrorText),
            Step.PROPERTY_PICKER to (R.id.authPropertyPickerContainer to authPropertyPickerErrorText),
            Step.UNABLE_TO_FIND_USER to (R.id.authUnableToFindUserContainer to null),
            Step.EMAIL_LOGIN to (R.id.authEmailLoginContainer to authEmailLoginErrorText)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips both setContentView and viewModel setup, which is why onBackPressed
        // checks that viewModel is initialized.
        if (AppPreferences.getAuthToken() != null) return openHome()
        setContentView(R.layout.activity_authenticate)
        viewModel = ViewModelProviders.of(this, LoginViewModelFactory(branding, LoginStore(this)))
            .get(AuthenticateViewModel::class.java)

        listOf(authEnterPhoneInput, authEnterCodeInput, authEmailLoginEmail, authEmailLoginPassword).forEach { it.setHintAlpha() }
        authEnterPhoneButtonNext.setOnClickListener { viewModel.submitPhone(authEnterPhoneInput.trimmedInput()) }
        authEnterCodeButtonNext.setOnClickListener { viewModel.submitCode(authEnterCodeInput.trimmedInput()) }
        // The details form and the property picker both submit through submitDetails, which always
        // sends the details form's text fields as well.
        authEnterMoreInfoButtonNext.setOnClickListener { submitDetails(authEnterMoreInfoBuildingSelect.selectedBuildingId) }
        authUnableToFindUserButtonOk.setOnClickListener { viewModel.goTo(Step.EMAIL_LOGIN) }
        authEmailLoginButtonSignIn.setOnClickListener {
            viewModel.submitEmailLogin(authEmailLoginEmail.trimmedInput(), authEmailLoginPassword.text.toString())
        }
        viewModel.viewState.observe(this, Observer { render(it) })
    }

    override fun onBackPressed() {
        // Every step other than phone entry goes straight back to phone entry, not to the step
        // before it.
        if (::viewModel.isInitialized && viewModel.viewState.value?.step != Step.PHONE_ENTRY) {
            viewModel.goTo(Step.PHONE_ENTRY)
        } else {
            super.onBackPressed()
        }
    }

    private fun render(state: AuthenticateViewState) {
        if (state.step == Step.SIGNED_IN) return openHome()
        steps.forEach { (step, views) -> authContainer.setConstraintVisibility(views.first, if (step == state.step) View.VISIBLE else View.GONE) }
        // getValue throws for a step missing from the map. SIGNED_IN is missing, and render
        // returns before this line for it.
        val errorText = steps.getValue(state.step).second
        // NoError hides the text. EmptyError, and a MessageError whose message is null, both show
        // the network error string.
        errorText?.visibility = if (state.error == ViewError.NoError) View.GONE else View.VISIBLE
        errorText?.text = (state.error as? ViewError.MessageError)?.message ?: getString(R.string.network_error_message)
        // Every submit button is disabled while a request runs, so no second request can start
        // from a tap.
        listOf(authEnterPhoneButtonNext, authEnterCodeButtonNext, authEnterMoreInfoButtonNext, authEmailLoginButtonSignIn)
            .forEach { it.isEnabled = !state.isLoading }
        // When buildings are present they refill both the details form's selector and the picker.
        // The picker's buttons are cleared first, so repeated renders do not pile them up.
        state.buildings?.let { buildings ->
            authEnterMoreInfoBuildingSelect.setBuildings(buildings)
            authPropertyPickerButtonContainer.removeAllViews()
            buildings.forEach { building ->
                authPropertyPickerButtonContainer.addView(Button(this).apply {
                    text = building.name
                    setOnClickListener { submitDetails(building.id) }
                })
            }
        }
    }

    private fun submitDetails(buildingId: String?) {
        viewModel.submitDetails(authEnterMoreInfoFirstName.trimmedInput(), authEnterMoreInfoLastName.trimmedInput(),
            authEnterMoreInfoEmail.trimmedInput(), authEnterMoreInfoUnitNumber.trimmedInput(), buildingId)
    }

    private fun openHome() {
        startActivity(HomeScreenActivity.createIntent(this))
        finish()
    }

    companion object {
        /**
         * The flags clear the task, so this screen opens with no other activity beneath it.
         */
        fun createIntent(context: Context) =
            Intent(context, AuthenticateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
