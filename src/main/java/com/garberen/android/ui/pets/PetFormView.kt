/*
 * Connects the widgets of a pet edit form to plain values. setupForm fills the species spinner
 * from the same string array the getters index into, and wires listeners that show or hide the
 * license, rabies, "other" and veterinarian fields. setPet fills every widget from a Pet, and
 * collectPet reads them back into a PetFormPet. Every accessor looks its widget up again by id, so
 * the form's only state is the widgets themselves. Call setupForm before setPet: the spinner
 * adapter must exist before a selection is set, and the listeners must be attached for the hidden
 * fields to follow the loaded values.
 */
package com.garberen.android.ui.pets

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.Pet
import com.garberen.android.ui.views.AddPhotoView2
import com.garberen.android.ui.views.DatePickerView
import com.garberen.android.util.trimmedInput
import com.garberen.onelakeplace.R
import org.threeten.bp.LocalDate

// Species spinner positions: 1 and 2 are the species that need a license, 4 is "other".
class PetFormView(private val view: View,
                  private val onPhotoRequested: (() -> Unit)? = null) {

    /**
     * Taken from the root view; supplies the resources, strings and package manager used below.
     */
    private val context: Context = view.context

    /**
     * Loaded from the same array resource that populateSpeciesSpinner hands to the adapter, so
     * spinner position N and entry N name the same species. getSpecies reads indices up to 4, so
     * the array needs at least five entries.
     */
    private val petSpecies by lazy { context.resources.getStringArray(R.array.pet_form_species) }
    private val errorText by lazy { context.getString(R.string.error_field_required) }
    /**
     * Used only by setFieldsEnabled and resolved on its first call. It holds the label TextViews
     * next to each switch as well as the inputs, so disabling also covers the labels that toggle
     * the switches. The photo view and the two TextInputLayouts are not in the list.
     */
    private val inputViews by lazy {
        listOf(
            view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormName),
            view.findViewById<DatePickerView>(GarbeRenViewIds.petFormBirthday),
            view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie),
            view.findViewById<EditText>(GarbeRenViewIds.petFormOtherText),
            view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormBreed),
            view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormColor),
            view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormWeight),
            view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormLicenseNumber),
            view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormCityOfLicense),
            view.findViewById<DatePickerView>(GarbeRenViewIds.petFormLastRabiesShotAt),
            view.findViewById<TextView>(GarbeRenViewIds.petFormHasEmergencyMedicalContactText),
            view.findViewById<Switch>(GarbeRenViewIds.petFormHasEmergencyMedicalContactSwitch),
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarian),
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianAddress),
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianPhone),
            view.findViewById<TextView>(GarbeRenViewIds.petFormHouseTrainedText),
            view.findViewById<Switch>(GarbeRenViewIds.petFormHouseTrainedSwitch),
            view.findViewById<TextView>(GarbeRenViewIds.petFormTherapyOrServiceAnimalText),
            view.findViewById<Switch>(GarbeRenViewIds.petFormTherapyOrServiceAnimalSwitch)
        )
    }

    private fun getInputViewList(): List<View> {
        return inputViews
    }

    private fun getEmptyFieldError(): String {
        return errorText
    }

    fun getBirthday(): LocalDate? {
        return view.findViewById<DatePickerView>(GarbeRenViewIds.petFormBirthday).currentDate
    }

    fun getBreed(): String {
        return view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormBreed).trimmedInput()
    }

    /**
     * The field's text is kept while it is hidden, so this gate drops stale input. For example, if
     * the user types a license at position 1 and then picks position 3, this returns "".
     */
    fun getCityOfLicense(): String {
        return when(view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).selectedItemPosition) {
            1, 2 -> view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormCityOfLicense).trimmedInput()
            else -> ""
        }
    }

    fun getColor(): String {
        return view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormColor).trimmedInput()
    }

    /**
     * Also decides whether the three veterinarian getters return their text or "".
     */
    fun hasEmergencyContact(): Boolean {
        return view.findViewById<Switch>(GarbeRenViewIds.petFormHasEmergencyMedicalContactSwitch).isChecked
    }

    fun isHouseTrained(): Boolean {
        return view.findViewById<Switch>(GarbeRenViewIds.petFormHouseTrainedSwitch).isChecked
    }

    fun getLastRabiesShotAt(): LocalDate? {
        return view.findViewById<DatePickerView>(GarbeRenViewIds.petFormLastRabiesShotAt).currentDate
    }

    fun getLicenseNumber(): String {
        return when(view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).selectedItemPosition) {
            1, 2 -> view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormLicenseNumber).trimmedInput()
            else -> ""
        }
    }

    private fun getSpeciesNames(): Array<String> {
        return petSpecies
    }

    fun getName(): String {
        return view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormName).trimmedInput()
    }

    fun getOtherSpecies(): String {
        // Only the entry at position 4 shows the free-text field, so its text is ignored for any
        // other choice.
        if (view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).selectedItemPosition != 4) {
            return ""
        }

        return view.findViewById<EditText>(GarbeRenViewIds.petFormOtherText).trimmedInput()
    }

    /**
     * The arguments are positional, so their order here must match the PetFormPet constructor's
     * parameter order.
     */
    fun collectPet(): PetFormPet {
        val weight = getWeight()

        return PetFormPet(
            getName(),
            getBirthday(),
            getSpecies(),
            getOtherSpecies(),
            getBreed(),
            getColor(),
            weight,
            getLicenseNumber(),
            getCityOfLicense(),
            getLastRabiesShotAt(),
            hasEmergencyContact(),
            getVeterinarian(),
            getVeterinarianAddress(),
            getVeterinarianPhone(),
            isHouseTrained(),
            isTherapyOrServiceAnimal()
        )
    }

    fun getSpecies(): String {
        val position = view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).selectedItemPosition
        // Position 0 and Spinner.INVALID_POSITION (-1) both give "", which validate reports as a
        // missing species. The array entry is returned exactly as written, not lower-cased.
        return if (position in 1..4) {
            getSpeciesNames()[position]
        } else {
            ""
        }
    }

    fun isTherapyOrServiceAnimal(): Boolean {
        return view.findViewById<Switch>(GarbeRenViewIds.petFormTherapyOrServiceAnimalSwitch).isChecked
    }

    fun getVeterinarian(): String {
        return if (hasEmergencyContact()) {
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarian).trimmedInput()
        } else {
            ""
        }
    }

    fun getVeterinarianAddress(): String {
        return if (hasEmergencyContact()) {
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianAddress).trimmedInput()
        } else {
            ""
        }
    }

    fun getVeterinarianPhone(): String {
        return if (hasEmergencyContact()) {
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianPhone).trimmedInput()
        } else {
            ""
        }
    }

    fun getWeight(): Int? {
        // Only whole numbers parse. Blank, "12.5", "abc" or a value beyond Int range all give null
        // rather than throwing.
        return view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormWeight).trimmedInput().toIntOrNull()
    }

    fun setupForm() {
        // The adapter is set before the selection listener, so the listener sees real positions.
        // The switch listener is bound here too, so later setChecked calls in setPet update the
        // veterinarian fields.
        populateSpeciesSpinner()
        setupPhotoField()
        setupSpeciesSpinner()
        bindEmergencyContactToggle()

        view.findViewById<TextView>(GarbeRenViewIds.petFormHouseTrainedText).setOnClickListener {
            view.findViewById<Switch>(GarbeRenViewIds.petFormHouseTrainedSwitch).toggle()
        }

        view.findViewById<TextView>(GarbeRenViewIds.petFormTherapyOrServiceAnimalText).setOnClickListener {
            view.findViewById<Switch>(GarbeRenViewIds.petFormTherapyOrServiceAnimalSwitch).toggle()
        }
    }

    fun setPet(pet: Pet) {
        view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormName).setText(pet.name)
        view.findViewById<DatePickerView>(GarbeRenViewIds.petFormBirthday).currentDate = pet.birthday
        // Matching ignores case, so a stored "dog" selects an entry "Dog". If no entry matches,
        // indexOf gives -1.
        val speciesPosition = getSpeciesNames().map { it.toLowerCase() }.indexOf(pet.species.toLowerCase())
        view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).setSelection(speciesPosition)
        view.findViewById<EditText>(GarbeRenViewIds.petFormOtherText).setText(pet.otherText)
        view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormBreed).setText(pet.breed)
        view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormColor).setText(pet.color)
        // A null weight passes a null CharSequence, which leaves the field empty.
        view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormWeight).setText(pet.weight?.toString())
        view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormLicenseNumber).setText(pet.licenseNumber)
        view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormCityOfLicense).setText(pet.cityOfLicense)
        view.findViewById<DatePickerView>(GarbeRenViewIds.petFormLastRabiesShotAt).currentDate = pet.lastRabiesShotAt
        // CompoundButton calls the checked-change listener only when the state actually changes,
        // so the veterinarian fields' visibility updates only on a real toggle.
        view.findViewById<Switch>(GarbeRenViewIds.petFormHasEmergencyMedicalContactSwitch).setChecked(pet.hasEmergencyMedicalContact)
        // The veterinarian texts are filled even when the switch is off. The getters return "" in
        // that case, so hidden text is never collected.
        view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarian).setText(pet.vet)
        view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianAddress).setText(pet.vetAddress)
        view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianPhone).setText(pet.vetPhone)
        view.findViewById<Switch>(GarbeRenViewIds.petFormHouseTrainedSwitch).setChecked(pet.houseTrained)
        view.findViewById<Switch>(GarbeRenViewIds.petFormTherapyOrServiceAnimalSwitch).setChecked(pet.therapyOrServiceAnimal)
    }

    /**
     * Every check runs instead of stopping at the first failure, so all problem fields get their
     * error at once. With showErrors false it only reports the result and touches no widget.
     */
    fun validate(showErrors: Boolean): Boolean {
        var valid = true

        if (view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormName).trimmedInput().isBlank()) {
            if (showErrors) {
                view.findViewById<TextInputEditText>(GarbeRenViewIds.petFormName).error = getEmptyFieldError()
            }

            valid = false
        }

        if (getSpecies().isBlank()) {
            if (showErrors) {
                (view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).selectedView as TextView).error = getEmptyFieldError()
            }

            valid = false
        }

        // Compares against the name at index 4, which matches the position-4 check in
        // getOtherSpecies as long as the array has no duplicate names.
        if (getSpecies() == getSpeciesNames()[4]) {
            if (view.findViewById<EditText>(GarbeRenViewIds.petFormOtherText).trimmedInput().isBlank()) {
                if (showErrors) {
                    view.findViewById<EditText>(GarbeRenViewIds.petFormOtherText).error = getEmptyFieldError()
                }

                valid = false
            }
        }

        return valid
    }

    fun setFieldsEnabled(enabled: Boolean) {
        // Sets isEnabled on each view in inputViews in turn.
        getInputViewList().forEach { it.isEnabled = enabled }
    }

    private fun bindEmergencyContactToggle() {
        // A tap on the label flips the switch, and the switch's own listener then updates the
        // veterinarian fields.
        view.findViewById<TextView>(GarbeRenViewIds.petFormHasEmergencyMedicalContactText).setOnClickListener {
            view.findViewById<Switch>(GarbeRenViewIds.petFormHasEmergencyMedicalContactSwitch).toggle()
        }

        view.findViewById<Switch>(GarbeRenViewIds.petFormHasEmergencyMedicalContactSwitch).setOnCheckedChangeListener { _, show ->
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarian).visibility = if (show) View.VISIBLE else View.GONE
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianAddress).visibility = if (show) View.VISIBLE else View.GONE
            view.findViewById<EditText>(GarbeRenViewIds.petFormVeterinarianPhone).visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun setupPhotoField() {
        // The photo view appears only when a callback was supplied and the device reports some
        // camera. Otherwise it is GONE and has no click handler.
        if (onPhotoRequested != null &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            view.findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto).visibility = View.VISIBLE
            view.findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto).setOnClickListener {
                // onPhotoRequested is a read-only property checked non-null above, so the smart
                // cast lets it be invoked directly.
                onPhotoRequested.invoke()
            }
        } else {
            view.findViewById<AddPhotoView2>(GarbeRenViewIds.petFormPhoto).visibility = View.GONE
        }
    }

    private fun setupSpeciesSpinner() {
        view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            // Leaves the current field visibility unchanged.
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Example: position 2 shows the license number, city and rabies date but hides the
                // other-species text, while position 4 shows only the other-species text.
                val show = position == 1 || position == 2

                // The listener's view parameter shadows the class property, so the root view is
                // reached through this@PetFormView.
                this@PetFormView.view.findViewById<TextInputLayout>(GarbeRenViewIds.petFormLicenseNumberLayout).visibility = if (show) View.VISIBLE else View.GONE
                this@PetFormView.view.findViewById<TextInputLayout>(GarbeRenViewIds.petFormCityOfLicenseLayout).visibility = if (show) View.VISIBLE else View.GONE
                this@PetFormView.view.findViewById<DatePickerView>(GarbeRenViewIds.petFormLastRabiesShotAt).visibility = if (show) View.VISIBLE else View.GONE
                this@PetFormView.view.findViewById<EditText>(GarbeRenViewIds.petFormOtherText).visibility = if (position == 4) View.VISIBLE else View.GONE
            }
        }
    }

    private fun populateSpeciesSpinner() {
        // Built from the same array resource as petSpecies, which keeps spinner positions and
        // species names aligned.
        val arrayAdapter = ArrayAdapter.createFromResource(context, R.array.pet_form_species, android.R.layout.simple_spinner_item)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(GarbeRenViewIds.petFormSpecie).adapter = arrayAdapter
    }
}
