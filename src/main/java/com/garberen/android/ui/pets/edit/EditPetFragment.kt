/*
 * Shows one existing pet for editing and lets the user replace its photo, save changes or remove
 * the pet. onViewCreated builds the form, creates an EditPetViewModel for the pet id from the
 * navigation args, and sends each state it emits to render, which fills the form or locks and
 * unlocks the controls. Every save or back press builds a PetForm from the current fields plus the
 * image path made in onActivityResult. The back-press handler is created in onViewCreated but is
 * only registered in onResume.
 */
package com.garberen.android.ui.pets.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.Pet
import com.garberen.android.model.PetForm
import com.garberen.android.ui.pets.PetFormView
import com.garberen.android.ui.pets.PetsActivity
import com.garberen.android.ui.pets.PetsViewModel
import com.garberen.android.ui.sharedcomponents.ImageSourceActivity
import com.garberen.android.util.BitmapEncoder
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.ScopedFragment
import com.garberen.android.util.loadImage
import com.garberen.android.util.showSnackbar
import com.garberen.onelakeplace.R
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditPetFragment : ScopedFragment() {

    override val screenName: String
        get() = "Edit Pet"

    private val args: EditPetFragmentArgs by navArgs()
    private lateinit var petForm: PetFormView
    /**
     * Stays null until a picked image has been encoded, then goes into every PetForm built
     * afterwards, including the one checked on back press; it is assigned from a coroutine on
     * Dispatchers.Default.
     */
    private var imagePath: String? = null
    /**
     * Null until onViewCreated runs; onResume registers it only when it has been set.
     */
    private var backPressCallback: BackPressHandler? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_pet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The form is set up before the state observer is attached, so showPet always fills a form
        // that is already prepared.
        petForm = PetFormView(view).apply {
            setupForm()
        }
        val petId = args.petId
        // The repository comes from the PetsViewModel scoped to the host activity, while the edit
        // view model below is scoped to this fragment.
        val viewModelFactory =
            EditPetViewModelFactory(
                petId,
                ViewModelProviders.of(requireActivity()).get(PetsViewModel::class.java).repository
            )
        val viewModel: EditPetViewModel =
            ViewModelProviders.of(this, viewModelFactory).get(EditPetViewModel::class.java)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // requireView calls in render only run while a view exists.
        viewModel.observeState().observe(viewLifecycleOwner, Observer {
            render(it)
        })
        view.findViewById<FrameLayout>(GarbeRenViewIds.editPetEditImageContainer).setOnClickListener(object : DebouncedClickListener(500L) {
            override fun onDebouncedClick(v: View) {
                val request = ImageSourceActivity.newIntent(requireContext())
                // Request code 888 is the value onActivityResult matches to handle the picked
                // image.
                startActivityForResult(request, 888)
            }
        })
        view.findViewById<Button>(GarbeRenViewIds.editPetUpdateButton).setOnClickListener(object : DebouncedClickListener(500L) {
            override fun onDebouncedClick(v: View) {
                // Update does not lock the form itself; controls are only disabled when the view
                // model emits Saving.
                val petData = buildPetData()
                viewModel.updatePet(petData)
            }
        })
        view.findViewById<Button>(GarbeRenViewIds.editPetDeleteButton).setOnClickListener(object : DebouncedClickListener(500L) {
            override fun onDebouncedClick(v: View) {
                // deletePet is called only from the positive button; cancel just closes the
                // dialog.
                MaterialDialog(requireContext()).show {
                    message(R.string.edit_pet_dialog_content_confirm_remove)
                    positiveButton(R.string.remove) {
                        viewModel.deletePet()
                    }
                    negativeButton(R.string.cancel)
                }
            }
        })

        // Created here, where the view model is available, and registered later in onResume.
        backPressCallback = BackPressHandler(viewModel)
    }

    /**
     * Saving and Deleting lock the form and show the activity progress. Every terminal or error
     * state except Error unlocks it again. Initial changes nothing.
     */
    private fun render(viewState: PetEditState) {
        when(viewState) {
            is PetEditState.Loaded -> showPet(viewState.pet)
            is PetEditState.Initial -> { }
            is PetEditState.Saving -> disableControls()
            is PetEditState.Deleting -> disableControls()
            is PetEditState.Error -> {
                showSnackbar(requireView(), viewState.message)
            }
            is PetEditState.Deleted -> {
                enableControls()
                // The building name is read when Deleted arrives and is put into the removal
                // message.
                val buildingName = Application.getInstance().currentBuilding.name
                MaterialDialog(requireContext()).show {
                    title(R.string.edit_pet_dialog_title_pet_removed)
                    message(null, getString(R.string.edit_pet_dialog_content_pet_removed, buildingName))
                    positiveButton(R.string.done)
                    // Navigation is tied to dismissal, so the screen closes whether the dialog
                    // ends with done or is dismissed another way.
                    setOnDismissListener { findNavController().navigateUp() }
                }
            }
            is PetEditState.Saved -> {
                enableControls()
                // A successful save returns straight to the previous screen without a dialog.
                findNavController().navigateUp()
            }
            is PetEditState.SubmittingError -> {
                enableControls()
                showSnackbar(requireView(), viewState.message)
            }
            is PetEditState.DeletingError -> {
                enableControls()
                showSnackbar(requireView(), viewState.message)
            }
        }
    }

    private fun showPet(pet: Pet) {
        // This always loads pet.photoUrl, so a later Loaded state would replace a picked but
        // unsaved preview.
        requireView().findViewById<CircleImageView>(GarbeRenViewIds.editPetImage).loadImage(pet.photoUrl)
        petForm.setPet(pet)
    }

    override fun onResume() {
        super.onResume()
        backPressCallback?.let {
            // Registering with this fragment as lifecycle owner means the callback only runs while
            // the fragment is started and is dropped once it is destroyed. It runs on every
            // resume, so the handler is first removed from the previous resume's registration.
            it.remove()
            requireActivity().onBackPressedDispatcher.addCallback(this, it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Any result other than RESULT_OK, such as a cancelled pick, leaves the preview and
            // imagePath unchanged.
            888 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // Hides nothing yet: it shows the image spinner and disables update and
                    // delete, so a save cannot build its form while imagePath is still being
                    // encoded.
                    showProgress(true)
                    // Decode and encode the picked image off the main thread; UI updates switch back to Main.
                    launch(Dispatchers.Default) {
                        val bitmap = ImageSourceActivity.getBitmapFromResults(requireContext(), data)
                        if (bitmap != null) {
                            withContext(Dispatchers.Main) {
                                requireView().findViewById<CircleImageView>(GarbeRenViewIds.editPetImage).setImageBitmap(bitmap)
                            }
                            // The preview is shown before encoding, so the picked image appears
                            // while this step is still running.
                            imagePath = BitmapEncoder.encode(bitmap)
                            withContext(Dispatchers.Main) {
                                showProgress(false)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                showProgress(false)
                            }
                        }
                    }
                }
                else -> { }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun buildPetData(): PetForm {
        val petDetails = petForm.collectPet()
        return PetForm(
            id = args.petId,
            name = petDetails.name,
            birthday = petDetails.birthday,
            species = petDetails.species.toLowerCase(),
            otherText = petDetails.otherText,
            breed = petDetails.breed,
            color = petDetails.color,
            weight = petDetails.weight,
            licenseNumber = petDetails.licenseNumber,
            cityOfLicense = petDetails.cityOfLicense,
            lastRabiesShotAt = petDetails.lastRabiesShotAt,
            hasEmergencyMedicalContact = petDetails.hasEmergencyMedicalContact,
            vet = petDetails.vet,
            vetAddress = petDetails.vetAddress,
            vetPhone = petDetails.vetPhone,
            houseTrained = petDetails.houseTrained,
            therapyOrServiceAnimal = petDetails.therapyOrServiceAnimal,
            imagePath = imagePath
        )
    }

    private fun enableControls() {
        (requireActivity() as? PetsActivity)?.hideProgress()
        petForm.setFieldsEnabled(true)
        requireView().findViewById<FrameLayout>(GarbeRenViewIds.editPetEditImageContainer).isEnabled = true
        requireView().findViewById<Button>(GarbeRenViewIds.editPetUpdateButton).isEnabled = true
        requireView().findViewById<Button>(GarbeRenViewIds.editPetDeleteButton).isEnabled = true
    }

    private fun disableControls() {
        (requireActivity() as? PetsActivity)?.showProgress()
        petForm.setFieldsEnabled(false)
        requireView().findViewById<FrameLayout>(GarbeRenViewIds.editPetEditImageContainer).isEnabled = false
        requireView().findViewById<Button>(GarbeRenViewIds.editPetUpdateButton).isEnabled = false
        requireView().findViewById<Button>(GarbeRenViewIds.editPetDeleteButton).isEnabled = false
    }

    private fun showProgress(show: Boolean) {
        // Unlike disableControls, this touches only the image spinner and the two buttons, leaving
        // the form fields and image container as they are.
        requireView().findViewById<ProgressBar>(GarbeRenViewIds.editPetEditImageProcessingProgress)
            .visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(GarbeRenViewIds.editPetUpdateButton).isEnabled = !show
        requireView().findViewById<Button>(GarbeRenViewIds.editPetDeleteButton).isEnabled = !show
    }

    /**
     * Inner so it can use buildPetData and the fragment's nav controller. Passing true enables it
     * from the start, so it takes every back press while registered.
     */
    private inner class BackPressHandler(
        private val viewModel: EditPetViewModel
    ) : OnBackPressedCallback(true) {

        override fun handleOnBackPressed() {
            val formData = buildPetData()
            // When the view model reports the current form as an applicable update, the user must
            // confirm leaving; close navigates up and cancel stays on the screen. Otherwise back
            // navigates up at once.
            if (viewModel.isUpdateApplicable(formData)) {
                MaterialDialog(requireContext()).show {
                    message(R.string.pet_dialog_unsaved_changes)
                    positiveButton(R.string.close) { navigateUp() }
                    negativeButton(R.string.cancel)
                }
            } else {
                navigateUp()
            }
        }

        private fun navigateUp() {
            // Goes through the nav controller rather than the back dispatcher, which would call
            // this same enabled handler again.
            findNavController().navigateUp()
        }
    }
}
