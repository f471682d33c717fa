/*
 * Runs the first step of pet registration: a form whose values become a PetRegistration, which is
 * stored in the RegisterPetViewModel before moving on to the signature step. The view model's
 * state drives the screen: Idle and SubmitFailure re-enable the form, Submitting locks it, and
 * Success resets the view model and leaves the screen. A photo comes back from ImageSourceActivity
 * and is decoded and encoded off the main thread, and the encoded result is what goes into
 * imageData. The back button asks for confirmation before leaving.
 */
package com.garberen.android.ui.pets.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.PetRegistration
import com.garberen.android.ui.pets.PetFormView
import com.garberen.android.ui.pets.PetsActivity
import com.garberen.android.ui.sharedcomponents.ImageSourceActivity
import com.garberen.android.ui.views.AddPhotoView2
import com.garberen.android.util.BitmapEncoder
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.ScopedFragment
import com.garberen.android.util.closeKeyboard
import com.garberen.android.util.showSnackbar
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import org.sufficientlysecure.htmltextview.HtmlTextView
import timber.log.Timber
import java.util.Locale
import java.util.UUID

/**
 * Coroutines started with launch in onActivityResult run in the scope this class inherits from
 * ScopedFragment.
 */
class RegisterPetFragment : ScopedFragment() {

    /**
     * Reports the fixed title as the screen name, so it does not change with the chosen building
     * or the form contents.
     */
    override val screenName: String
        get() = title

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_pet, container, false)
    }

    /**
     * Created on first use and then kept, so every PetRegistration built by this fragment instance
     * carries the same uuid, even after a failed submit and a retry; a new fragment instance gets
     * a new one.
     */
    private val petUuid by lazy { UUID.randomUUID().toString() }

    private val title = "Register Pet"

    /**
     * One lazily built callback object, so onResume can remove and add the same instance again; it
     * is created enabled, so it handles every back press while it is registered.
     */
    private val onBackPressedCallback by lazy {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                MaterialDialog(requireContext())
                    .apply {
                        message(R.string.pet_dialog_unsaved_changes)
                        // Only the positive button leaves the screen; the negative button just
                        // closes the dialog and the form stays as filled in.
                        positiveButton(R.string.close) {
                            findNavController().navigateUp()
                        }
                        negativeButton(R.string.cancel)
                    }
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle, so it stops intercepting back presses once the fragment is destroyed. The
        // previous resume's registration is removed first, so only one stays.
        onBackPressedCallback.remove()
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    /**
     * The delay argument is accepted here, but only interval is handed to DebouncedClickListener.
     */
    private class SubmitClickListener(
        delay: Long,
        interval: Long,
        private val fragment: RegisterPetFragment,
        private val viewModel: RegisterPetViewModel
    ) : DebouncedClickListener(interval) {

        override fun onDebouncedClick(v: View) {
            // Passing true makes validation show field errors, scroll to the top and show a toast
            // when something is missing; nothing is stored or navigated unless validation passes.
            if (fragment.checkFormValid(true)) {
                viewModel.setPetRegistration(fragment.buildPetRequest())
                fragment.navigateToNextStep()
            }
        }
    }

    /**
     * Closes the keyboard of whichever view has focus, if any, before going to the signature step.
     */
    private fun navigateToNextStep() {
        requireActivity().currentFocus?.closeKeyboard()
        val action = RegisterPetFragmentDirections.toRegisterPetSignature()
        findNavController().navigate(action)
    }

    /**
     * Holds the encoded photo, and stays null until an image has been picked and encoded; it is
     * written only on the main thread in onActivityResult.
     */
    private var photoUrl: String? = null

    private lateinit var petForm: PetFormView

    /**
     * Reads every value from the form at call time, so it must run after onViewCreated has set
     * petForm. Species is lowercased with the device locale, and the terms flag comes from the
     * checkbox, not from petForm.
     */
    private fun buildPetRequest(): PetRegistration {
        return PetRegistration(
            uuid = petUuid,
            name = petForm.getName(),
            birthday = petForm.getBirthday(),
            color = petForm.getColor(),
            weight = petForm.getWeight(),
            species = petForm.getSpecies().lowercase(Locale.getDefault()),
            otherSpecies = petForm.getOtherSpecies(),
            breed = petForm.getBreed(),
            cityOfLicense = petForm.getCityOfLicense(),
            licenseNumber = petForm.getLicenseNumber(),
            lastRabiesShotAt = petForm.getLastRabiesShotAt(),
            hasEmergencyContact = petForm.hasEmergencyContact(),
            vet = petForm.getVeterinarian(),
            vetPhone = petForm.getVeterinarianPhone(),
            vetAddress = petForm.getVeterinarianAddress(),
            houseTrained = petForm.isHouseTrained(),
            therapyOrServiceAnimal = petForm.isTherapyOrServiceAnimal(),
            termsAndConditionsAccepted = requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isChecked,
            imageData = photoUrl
        )
    }

    /**
     * The as? cast means the progress indicator is shown only when the host is a PetsActivity;
     * under any other host the fields are still disabled.
     */
    private fun disableFormFields() {
        (requireActivity() as? PetsActivity)?.showProgress()
        requireView().findViewById<HtmlTextView>(GarbeRenViewIds.registerPetHeaderText).isEnabled = false
        petForm.setFieldsEnabled(false)
        requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isEnabled =
            false
        requireView().findViewById<TextView>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedText).isEnabled =
            false
        requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit).isEnabled = false
        requireView().findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto).isEnabled = false
    }

    /**
     * Re-enables every control, but submit is enabled only when a silent validation passes, so
     * after a failure it stays off until the form is complete and the terms box is checked.
     */
    private fun showFormReady() {
        (requireActivity() as? PetsActivity)?.hideProgress()
        petForm.setFieldsEnabled(true)
        requireView().findViewById<HtmlTextView>(GarbeRenViewIds.registerPetHeaderText).isEnabled = true
        requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isEnabled =
            true
        requireView().findViewById<TextView>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedText).isEnabled =
            true
        requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit).isEnabled =
            checkFormValid(false)
        requireView().findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto).isEnabled = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetched with the activity as owner, so the instance outlives this fragment's view and is
        // the one that is reset on success.
        val viewModel = ViewModelProviders.of(requireActivity()).get(RegisterPetViewModel::class.java)
        // The lambda is what PetFormView runs to start picking a photo; its result comes back
        // through onActivityResult under REQUEST_CODE_IMAGE_SOURCE.
        petForm = PetFormView(view) {
            startActivityForResult(
                ImageSourceActivity.newIntent(requireContext()),
                REQUEST_CODE_IMAGE_SOURCE
            )
        }
        petForm.setupForm()
        bindHeaderAndLinks()
        bindListeners()
        bindSubmitButton(viewModel)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed. The observer
        // is added after all views are bound because each branch looks views up through
        // requireView().
        viewModel.getState().observe(viewLifecycleOwner, Observer { state ->
            Timber.d(state.toString())
            when (state) {
                is RegisterPetState.Idle -> {
                    showFormReady()
                }

                is RegisterPetState.Submitting -> {
                    disableFormFields()
                }

                is RegisterPetState.Success -> {
                    // The order is: reset the view model, toast, navigate up, then re-enable the
                    // form.
                    viewModel.reset()
                    toast(R.string.register_pet_submitted)
                    findNavController().navigateUp()
                    showFormReady()
                }

                is RegisterPetState.SubmitFailure -> {
                    // Controls come back first, then the server's errorMessage is shown in a
                    // snackbar on this view.
                    showFormReady()
                    showSnackbar(requireView(), state.errorMessage)
                }
            }
        })
    }

    private fun bindHeaderAndLinks() {
        val textView = requireView().findViewById<HtmlTextView>(GarbeRenViewIds.registerPetHeaderText)
        // The header HTML comes from the current building's petRegistrationText, so the text
        // varies by building.
        textView.setHtml(Application.getInstance().currentBuilding.petRegistrationText)
        BetterLinkMovementMethod.linkifyHtml(textView)
            .setOnLinkClickListener { _, url ->
                CustomTabLauncher.openUrl(url, requireContext())
                // Returning true reports the link click as handled once the URL has been sent to
                // CustomTabLauncher.
                true
            }
    }

    private fun bindListeners() {
        requireView().findViewById<TextView>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedText)
            .setOnClickListener {
                // If the building has no terms URL, tapping the text does nothing.
                val termsUrl =
                    Application.getInstance().currentBuilding.termsAndConditionsUrl ?: return@setOnClickListener
                CustomTabLauncher.openUrl(termsUrl, requireContext())
            }
        // Checking the box turns submit on without validating the rest of the form; the full check
        // runs when submit is clicked.
        requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit).isEnabled =
                    isChecked
            }
    }

    private fun bindSubmitButton(viewModel: RegisterPetViewModel) {
        // Both delay and interval are 500 here.
        requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit)
            .setOnClickListener(
                SubmitClickListener(
                    delay = 500,
                    interval = 500,
                    fragment = this,
                    viewModel = viewModel
                )
            )
    }

    private fun checkFormValid(tryToSubmit: Boolean): Boolean {
        // The form fields are checked first; with showErrors false this only computes the result.
        var isFormValid = petForm.validate(showErrors = tryToSubmit)
        // check terms and conditions separately
        if (!requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isChecked) {
            isFormValid = false
        }
        // Scrolling and the toast happen only for a submit attempt, which keeps the silent check
        // in showFormReady from moving the page.
        if (!isFormValid && tryToSubmit) {
            requireView().findViewById<ScrollView>(GarbeRenViewIds.registerPetScrollView).smoothScrollTo(0, 0)
            toast(R.string.register_pet_error_required_fields)
        }
        return isFormValid
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_IMAGE_SOURCE -> {
                if (resultCode == Activity.RESULT_OK) {
                    requireView().findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto).setPreviewLoading(true)
                    // Submit stays off until the photo is encoded or fails to read; then it follows
                    // the terms checkbox again, as its listener does.
                    requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit).isEnabled = false
                    // Decoding and encoding run on Dispatchers.Default to keep the main thread
                    // free, and every view change is made back on Dispatchers.Main.
                    launch(Dispatchers.Default) {
                        val bitmap =
                            ImageSourceActivity.getBitmapFromResults(requireContext(), data)
                        // A failed or cancelled image read only stops the spinner and frees submit;
                        // any earlier preview and photoUrl stay as they were.
                        if (bitmap == null) {
                            withContext(Dispatchers.Main) {
                                requireView().findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto)
                                    .setPreviewLoading(false)
                                requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit).isEnabled =
                                    requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isChecked
                            }
                            return@launch
                        }
                        // The preview is shown before encoding starts, so the picked image appears
                        // while BitmapEncoder is still working.
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto)
                                .setImagePreview(bitmap)
                        }
                        // Encoding runs on the background dispatcher; photoUrl is only replaced
                        // once this finishes.
                        val encoded = BitmapEncoder.encode(bitmap)
                        // Assigning photoUrl on the main thread keeps it on the same thread that
                        // buildPetRequest reads it from.
                        withContext(Dispatchers.Main) {
                            photoUrl = encoded
                            requireView().findViewById<Button>(GarbeRenViewIds.registerPetFinishAndSubmit).isEnabled =
                                requireView().findViewById<CheckBox>(GarbeRenViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isChecked
                        }
                    }
                }
            }

            else -> {
                // Results for any other request code are passed to the superclass. An image result
                // that is not RESULT_OK changes nothing here.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    companion object {
        /**
         * Only used to launch ImageSourceActivity and to match its result in onActivityResult.
         */
        private const val REQUEST_CODE_IMAGE_SOURCE = 920
    }
}
