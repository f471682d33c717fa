/*
 * Collects a maintenance request and submits it: a summary, an optional photo, whether staff may
 * enter the unit (with schedule notes when they may not), and any pick lists the current building
 * defines. onCreate fills in the building text, wires the listeners and builds one spinner per
 * pick list. Every text edit, switch toggle and spinner selection calls updateSubmitButton, which
 * enables the submit menu item only when all the inputs are valid. The submit item hides the
 * keyboard and calls submitRequest, which reads the current view state into a MaintenanceRequest
 * and sends it. pickListSpinners and the stored menu are shared by validation, request building
 * and parent/child spinner linking.
 */
package com.garberen.android.ui.maintenancerequests

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.garberen.android.Application
import com.garberen.android.analytics.AmplitudeTracker
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.maintenance.SubmitMaintenanceRequest
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.model.PickList
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.android.ui.views.AddPhotoView
import com.garberen.android.ui.views.TopProgressIndicator
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.PhoneUtils
import com.garberen.android.util.dpToPx
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R

import org.json.JSONObject

/**
 * Allows the user to submit a request for maintenance
 */
class MaintenanceRequestActivity : BrandedActivity() {

    companion object {
        fun newIntent(context: Context): Intent { return Intent(context, MaintenanceRequestActivity::class.java) }
    }

    /* Views */
    private val progressView: TopProgressIndicator by lazy { TopProgressIndicator(this).apply { setTopOffset(80) } }
    /**
     * These views are lazy because findViewById only works after setContentView in onCreate, so
     * touching them earlier would fail.
     */
    private val coordinatorLayout: CoordinatorLayout by lazy { findViewById<CoordinatorLayout>(R.id.coordinator_layout) }
    private val summaryEditText: EditText by lazy { findViewById<EditText>(R.id.summary_edittext) }
    private val addPhotoView: AddPhotoView by lazy { findViewById<AddPhotoView>(R.id.add_photo_view) }
    private val scheduleInfoView: View by lazy { findViewById<View>(R.id.schedule_info_view) }
    private val allowedToEnterUnitSwitchCompat: SwitchCompat by lazy { findViewById<SwitchCompat>(R.id.allowed_to_enter_unit_switch_compat) }
    private val scheduleInfoEditText: EditText by lazy { findViewById<EditText>(R.id.schedule_info_edittext) }
    private val pickListsLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.pick_lists_layout) }

    /**
     * Filled in the same order as the building's pick lists. It is read by validation, by request
     * building and by the child lookup in findPickListById.
     */
    private val pickListSpinners: MutableList<PickListSpinner> = ArrayList()

    /* Reference to the submit menu. */
    private var menu: Menu? = null

    private fun getSummary() : String = summaryEditText.text.toString()
    /**
     * The switch is checked when entry is allowed, so this is true when staff must not enter and
     * schedule info becomes required.
     */
    private fun isEntryNotAllowed() = !allowedToEnterUnitSwitchCompat.isChecked
    /**
     * Text left in the schedule field is ignored while entry is allowed, so the request never
     * carries stale schedule notes.
     */
    private fun getScheduleInfo() = if (isEntryNotAllowed()) scheduleInfoEditText.text.toString() else ""

    /**
     * Only enabled spinners count, so disabled child spinners never block submission. An empty
     * spinner list gives true.
     */
    private fun arePickListsComplete(): Boolean {
        var pickListsComplete = true
        for (spinner in pickListSpinners) {
            if (spinner.isEnabled) {
                val selectedItemId = spinner.getSelectedPickListItemId()
                // An empty item id means no real choice has been made on this enabled spinner.
                if (selectedItemId.isEmpty()) {
                    pickListsComplete = false
                }
            }
        }
        return pickListsComplete
    }

    /**
     * Create any additional input fields required by this building.
     */
    private fun populatePickLists() {
        // Buildings without pick lists add no spinners, and the pick-list checks then pass
        // trivially.
        with (Application.getInstance().currentBuilding) {
            if (hasPickLists()) {
                for (pickList in pickLists) {
                    val pickListSpinner = createPickListSpinner(pickList)
                    pickListSpinners.add(pickListSpinner)
                }
            }
        }
    }

    /**
     * If the schedule text is required but entered text is empty, return false.
     */
    private fun isScheduleInfoValid(): Boolean = !isEntryNotAllowed() || !TextUtils.isEmpty(getScheduleInfo())

    private fun showBuildingText() {
        with (Application.getInstance().currentBuilding) {
            findViewById<TextView>(R.id.unit_entry_authorization_text_view).text = unitEntryAuthorizationText

            findViewById<TextView>(R.id.maintenanceNotifyStaff).text = subheaderText
        }
    }

    /**
     * One watcher is shared by both text fields, and only afterTextChanged is used, to re-check
     * the submit state after each edit.
     */
    private fun setupListeners() {
        val textWatcher = object : TextWatcher{
            override fun afterTextChanged(s: Editable?) = updateSubmitButton()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        summaryEditText.addTextChangedListener(textWatcher)
        scheduleInfoEditText.addTextChangedListener(textWatcher)

        // Toggling changes whether schedule info is required, so both branches re-run validation.
        // Turning entry off also moves focus to the newly shown schedule field.
        allowedToEnterUnitSwitchCompat.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                scheduleInfoView.visibility = View.GONE
                updateSubmitButton()
            } else {
                scheduleInfoView.visibility = View.VISIBLE
                scheduleInfoEditText.requestFocus()
                updateSubmitButton()
            }
        }
    }

    /**
     * Submits the user's maintenance request.
     */
    private fun submitRequest() {
        // Submit is disabled while the request is in flight to prevent a second send. On success
        // it stays disabled and only the progress bar is hidden.
        progressView.show()
        setSubmitEnabled(false)
        val submitCallback = object : RequestCallback(coordinatorLayout, R.string.error_submitting_maintenance_request) {
            override fun onSuccess(jsonResult: JSONObject) {
                progressView.hide()
                Application.showMessage(this@MaintenanceRequestActivity, R.string.msg_maintenance_request_submitted)
            }

            override fun onFailure(errorType: Int?, message: String?, request: ApiRequest, result: JSONObject?) {
                // The base class handles the error first. Then submit is re-enabled so the user
                // can retry with the same input.
                super.onFailure(errorType, message, request, result)
                progressView.hide()
                setSubmitEnabled(true)
            }
        }
        // The request is built from the views at this moment, not from values cached earlier.
        SubmitMaintenanceRequest(buildRequest(), submitCallback).send()
    }

    private fun hasSummary() = !TextUtils.isEmpty(getSummary())

    private fun updateSubmitButton() {
        // For example, with a summary typed, entry allowed and no pick lists, all three checks are
        // true and submit is enabled.
        setSubmitEnabled(hasSummary() && isScheduleInfoValid() && arePickListsComplete())
    }

    private fun buildRequest(): MaintenanceRequest {
        val photoBase64 = addPhotoView.getBase64EncodedImage()
        return MaintenanceRequest(getSummary(), photoBase64, isEntryNotAllowed(),
                getScheduleInfo(), getSelectedPickListIds())
    }

    /**
     * Only retrieves the item ids of spinners that are enabled.
     */
    private fun getSelectedPickListIds(): List<String> =
        pickListSpinners
            .filter { it.isEnabled }
            .map { it.getSelectedPickListItemId() }

    /**
     * The photo view gets the first chance at each result, and only results it doesn't handle
     * reach the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!addPhotoView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before showBuildingText and the other steps, which look up views from this
        // layout.
        setContentView(R.layout.activity_maintenance_request)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        showBuildingText()
        setupListeners()
        // Runs after the listeners are set up. Each created spinner's selection listener calls
        // updateSubmitButton.
        populatePickLists()

        // The emergency button is shown and wired only for a non-null, non-empty number. Otherwise
        // it keeps its layout visibility.
        val emergencyPhone = Application.getInstance().currentBuilding.emergencyPhone
        if (emergencyPhone != null && emergencyPhone.isNotEmpty()) {
            val emergencyPhoneButton = findViewById<Button>(R.id.maintenanceEmergencyPhoneButton)
            emergencyPhoneButton.visibility = View.VISIBLE
            emergencyPhoneButton.setOnClickListener {
                dialOrCopyPhone(emergencyPhone)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Keep a reference to the submit menu, so the button can be enabled/disabled
        this.menu = menu
        // The menu is stored before it is inflated. Until this runs, setSubmitEnabled does
        // nothing, so the item's first state comes from the menu resource.
        menuInflater.inflate(R.menu.menu_submit, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Discards the photo captured through addPhotoView when the screen is destroyed.
        addPhotoView.discardCapturedPhoto()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation opens the home screen explicitly and finishes this screen,
                // dropping any unsent input.
                startActivity(HomeScreenActivity.createIntent(this))
                finish()
                return true
            }
            R.id.action_submit -> {
                // Close the keyboard before submitting
                currentFocus?.let {
                    // Clearing focus and hiding the keyboard uses the focused view's window token.
                    // If nothing has focus, this step is skipped.
                    it.clearFocus()
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                }

                submitRequest()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only requests with this code are handled here; any other code goes to the superclass.
        if (requestCode != 1001) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        // The camera opens only if every requested permission was granted. An empty result array,
        // from an interrupted request, does not pass this check.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            addPhotoView.launchCamera()
        } else {
            toast(R.string.photo_needs_permission)
        }
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume under a fixed name, while shouldTrackScreen below returns false.
        AmplitudeTracker.trackScreenView("Create Maintenance Request")
    }

    /**
     * Updates the "Submit" button, if it exists.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        // Does nothing if the menu isn't created yet or has no submit item.
        menu?.findItem(R.id.action_submit)?.let {
            it.isEnabled = enabled
        }
    }

    /**
     * Build a PickListSpinner given a PickList, adding title and spinner views to pickListsLayout.
     * If the spinner has a parent, set its initial state to disabled.
     */
    private fun createPickListSpinner(pickList: PickList): PickListSpinner {
        // Each pick list gets a title label placed directly above its spinner in pickListsLayout.
        val titleView = TextView(this).apply {
            text = pickList.title

            // Make compatible on API <23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The style-only overload needs API 23. Older devices use the deprecated overload
                // that takes a Context.
                setTextAppearance(R.style.TextAppearance_PickListSpinnerLabel)
            } else {
                @Suppress("DEPRECATION")
                setTextAppearance(context, R.style.TextAppearance_PickListSpinnerLabel)
            }

            setPadding(
                    this@MaintenanceRequestActivity.dpToPx(20),
                    this@MaintenanceRequestActivity.dpToPx(10),
                    0,
                    this@MaintenanceRequestActivity.dpToPx(8)
            )
        }
        pickListsLayout.addView(titleView)

        val pickListSpinner = PickListSpinner(this, pickList)
        pickListsLayout.addView(pickListSpinner)

        // Disable child spinners initially
        if (!pickListSpinner.getPickListParentId().isEmpty()) {
            pickListSpinner.setEnabled(false)
        }

        pickListSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting a parent item updates every child. If the chosen position is enabled,
                // the child gets that item's sub-items and is enabled; otherwise it is cleared and
                // disabled. For example, picking a category whose item has sub-items fills and
                // enables the child spinner.
                for (childPickListId in pickListSpinner.getChildPickListIds()) {
                    // Children are found by id when a selection happens, so a child created after
                    // its parent is still found.
                    findPickListById(childPickListId)?.let {
                        // Child item still active? Show the items, otherwise clear the items.
                        if (pickListSpinner.isPositionEnabled(position)) {
                            val pickListItem = pickListSpinner.getPickListItem(position)
                            it.setPickListItems( pickListItem.items)
                            it.setEnabled(true)
                        } else {
                            it.clearItems()
                            it.setEnabled(false)
                        }
                    }
                }

                // Runs after children change, because enabling or disabling a child changes what
                // the completeness check counts.
                updateSubmitButton()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
        return pickListSpinner
    }

    /**
     * A linear scan that returns null when no spinner has this id and the last match if ids
     * repeat.
     */
    private fun findPickListById(pickListId: String): PickListSpinner? {
        var result: PickListSpinner? = null
        for (pickListSpinner in pickListSpinners) {
            if (pickListId == pickListSpinner.getPickListId()) {
                result = pickListSpinner
            }
        }
        return result
    }

    override val screenName = ""

    /**
     * Returns false, while onResume sends its own screen event.
     */
    override fun shouldTrackScreen(): Boolean = false

    private fun dialOrCopyPhone(phoneNumber: String) {
        val hasTelephony = PhoneUtils.hasTelephony(this)
        // Devices with telephony open the dialer with the number. Others copy it to the clipboard
        // and show a long toast.
        if (hasTelephony) {
           startActivity(PhoneUtils.createDialIntent(phoneNumber))
        } else {
            PhoneUtils.copyToClipboard(this, phoneNumber)
            toast(R.string.phone_number_copied_to_clipboard, Toast.LENGTH_LONG)
        }

    }
}
