/*
 * Drives PetsActivity under Robolectric against a StandInServer seeded for each test, and checks
 * the pets list, registration with photo and signature, form validation, editing and removal. Each
 * test first calls open, which seeds the server with the given pets of u1 plus pet p9 of u2, signs
 * in as u1 and starts the activity. tearDown stops that server, so a test that never calls open
 * fails on the uninitialised lateinit. The helpers read the nav controller's current destination
 * and the names in the recycler's rows. Most checks run inside TestBackend.waitFor with a call to
 * idle, so main-looper work queued by responses runs between checks. The edit and delete tests
 * observe the edit view model once the form shows, then compare the recorded states.
 */
package com.garberen.android.ui.pets

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garberen.android.TestBackend
import com.garberen.android.ViewIds
import com.garberen.android.ui.pets.edit.EditPetViewModel
import com.garberen.android.ui.pets.edit.PetEditState
import com.garberen.android.ui.pets.register.RegisterPetFragment
import com.garberen.standin.StandInServer
import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.onelakeplace.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PetsActivityTest {

    /**
     * The trailing comma lets this entry be spliced straight in front of p9 in open's pets array.
     * Its birthday 2019-03-07 is what listShowsTheUsersPets expects to read back as 3/7/2019.
     */
    private val rex = """{"id": "p1", "user_id": "u1", "name": "Rex", "birthday": "2019-03-07", "species": "dog",
        "registration_status": "Approved"},"""
    private lateinit var server: StandInServer
    private lateinit var activity: PetsActivity

    /** Starts the stand-in with these pets of u1's (each followed by a comma) and a pet of u2's. */
    private fun open(pets: String) {
        // The building's legal_text HTML is what the signature screen is expected to show as plain
        // text. The second user u2 and its pet p9 let the tests check that only u1's pets appear.
        // With open(""), u1 starts with no pets.
        server = TestBackend.start("""{"buildings": [{"id": "b1", "name": "One Lake Place", "legal_text": "<p>I own this pet.</p>"}],
            "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana"}, {"id": "u2", "building_id": "b1"}],
            "pets": [$pets {"id": "p9", "user_id": "u2", "name": "Not mine", "species": "cat"}]}""")
        TestBackend.signIn(server, "u1")
        // setup() takes the activity through create, start and resume. The idle that follows lets
        // the work those steps posted run before any test looks at views.
        activity = Robolectric.buildActivity(PetsActivity::class.java, PetsActivity.createIntent(ApplicationProvider.getApplicationContext())).setup().get()
        idle()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Robolectric's main looper is paused, so this moves its clock 500 ms ahead and runs every
     * task due in that window, delayed ones included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * The !! throws if the nav graph has no current destination yet, for example before the host
     * fragment is attached.
     */
    private fun destination() = activity.run { androidx.navigation.Navigation.findNavController(this, R.id.pets_nav_host_fragment) }.currentDestination!!.id

    /**
     * Only attached children are read, so the result is the laid-out rows and not the adapter's
     * full data. A child without a name view is dropped by mapNotNull.
     */
    private fun rows(): List<String> = view<RecyclerView>(ViewIds.petsListRecycler).let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(ViewIds.petsListItemName)?.text?.toString() }
    }

    /**
     * Both conditions must hold at once, and the names must match exactly and in order. An empty
     * list matches only when no named rows are attached.
     */
    private fun waitForList(names: List<String>) = TestBackend.waitFor { idle(); destination() == R.id.petsListFragment && rows() == names }

    /**
     * The cast assumes the newest dialog is a MaterialDialog. Any other dialog type throws
     * ClassCastException here.
     */
    private fun dialogButton(which: WhichButton) {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(which).performClick()
        idle()
    }

    private fun editRex() {
        waitForList(listOf("Rex"))
        // Row 0 is Rex, because waitForList has just confirmed that the list is exactly ["Rex"].
        view<RecyclerView>(ViewIds.petsListRecycler).getChildAt(0).findViewById<View>(ViewIds.petsListItemEdit).performClick()
        // Waits until the edit form's name field is filled from the loaded pet. Only then do the
        // callers attach observers or type into the form.
        TestBackend.waitFor { idle(); view<EditText>(ViewIds.petFormName).text.toString() == "Rex" }
    }

    /**
     * The fragment on screen is the first child of the nav host's primary navigation fragment.
     * editStates calls this twice, so both calls must resolve to the same fragment.
     */
    private fun form() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]

    /** Records the edit screen's states from now until its view goes. */
    private fun editStates() = mutableListOf<PetEditState>().also { states ->
        ViewModelProviders.of(form()).get(EditPetViewModel::class.java).observeState().observe(form().viewLifecycleOwner) { states += it }
    }

    /**
     * Reads the private photoUrl field of RegisterPetFragment by reflection. Renaming that field,
     * or calling this while another screen is showing, breaks the tests that use it.
     */
    private fun photoUrl() = RegisterPetFragment::class.java.getDeclaredField("photoUrl").apply { isAccessible = true }.get(form())

    private fun pickPhoto() {
        view<View>(ViewIds.petFormPhoto).performClick()
        // The photo click must have started an activity for result. nextStartedActivityForResult
        // takes that entry off Robolectric's queue.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.parse("content://gallery/images/7")
        // Registers three bytes for the uri, so the fragment's read of the picked image returns
        // content.
        shadowOf(activity.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        // The picked uri is returned in the RESULT_DATA_URI extra, not as the intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("RESULT_DATA_URI", uri))
    }

    private fun fillRegistration(name: String) {
        TestBackend.waitFor { destination() == R.id.registerPetFragment } // an empty first list opens registration
        view<EditText>(ViewIds.petFormName).setText(name)
        // Index 1 is the species that registrationWithPhotoAndSignatureAppears later expects the
        // server to hold as "dog".
        view<Spinner>(ViewIds.petFormSpecie).setSelection(1)
        view<CheckBox>(ViewIds.registerPetTermsAndConditionsAcceptedCheckbox).isChecked = true
        idle()
    }

    @Test
    fun listShowsTheUsersPets() {
        open(rex)
        waitForList(listOf("Rex"))
        val row = view<RecyclerView>(ViewIds.petsListRecycler).getChildAt(0)
        // The date is shown as month/day/year without zero padding: 2019-03-07 becomes 3/7/2019.
        assertEquals("3/7/2019", row.findViewById<TextView>(ViewIds.petsListItemBirthday).text.toString())
        assertEquals("Approved", row.findViewById<TextView>(ViewIds.petsListItemRegistrationStatus).text.toString())
    }

    @Test
    fun registrationWithPhotoAndSignatureAppears() {
        // Declares a camera on the device before the activity starts, so the photo flow runs with
        // that feature present.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        open("")
        fillRegistration("Milo")
        pickPhoto()
        // photoUrl is filled asynchronously after the pick, so the test waits for it before
        // pressing submit.
        TestBackend.waitFor { photoUrl() != null }
        view<View>(ViewIds.registerPetFinishAndSubmit).performClick()
        TestBackend.waitFor { idle(); destination() == R.id.registerPetSignatureFragment }

        // The HTML from the building's legal_text is shown with its tags removed, and it is
        // trimmed before comparing.
        assertEquals("I own this pet.", view<TextView>(ViewIds.legalText).text.toString().trim())
        view<CheckBox>(ViewIds.checkboxAgree).isChecked = true
        val pad = view<SignaturePad>(ViewIds.signaturePad)
        val t = SystemClock.uptimeMillis()
        // The three events draw one stroke along y = x/2, from (10,5) through (60,30) to (90,45).
        // Their times are offset by x ms from a shared down time, so the pad records a drawn
        // signature.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f).forEach { (action, x) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + x.toLong(), action, x, x / 2, 0))
        }
        view<View>(ViewIds.submitSignature).performClick()
        waitForList(listOf("Milo"))
        assertEquals(activity.getString(R.string.register_pet_submitted), ShadowToast.getTextOfLatestToast())
        // Finds the new pet on the server by its name.
        val pet = server.list("pets").map { it.asJsonObject }.first { it["name"].asString == "Milo" }
        assertEquals("dog", pet["species"].asString)
        // The photo is stored as a JPEG data URI.
        assertTrue(pet["photo_url"].asString.startsWith("data:image/jpeg;base64,"))
        assertTrue(pet["signature"].asString.isNotEmpty())
    }

    @Test
    fun submitWaitsWhileThePickedPhotoIsEncoded() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        open("")
        fillRegistration("Milo")
        pickPhoto()
        // Checked straight after the result, without idling, so the button must already be
        // disabled while the photo is still being encoded.
        assertFalse(view<View>(ViewIds.registerPetFinishAndSubmit).isEnabled)
        TestBackend.waitFor { idle(); view<View>(ViewIds.registerPetFinishAndSubmit).isEnabled }
        assertTrue(photoUrl() != null)
    }

    @Test
    fun registrationWithoutNameIsRefused() {
        open("")
        // A name made only of spaces is expected to count as missing.
        fillRegistration("  ")
        view<View>(ViewIds.registerPetFinishAndSubmit).performClick()
        idle()
        assertEquals(activity.getString(R.string.register_pet_error_required_fields), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.error_field_required), view<EditText>(ViewIds.petFormName).error.toString())
        assertEquals(R.id.registerPetFragment, destination())
    }

    @Test
    fun editIsSaved() {
        open(rex)
        editRex()
        val states = editStates()
        view<EditText>(ViewIds.petFormName).setText("Rexy")
        view<View>(ViewIds.editPetUpdateButton).performClick()
        waitForList(listOf("Rexy"))
        // drop(1) removes the value the observer received when it was attached. What remains must
        // be exactly Saving and then Saved.
        assertEquals(listOf(PetEditState.Saving, PetEditState.Saved), states.drop(1))
        assertEquals("Rexy", server.find("pets", "p1")["name"].asString)
    }

    @Test
    fun removalIsGoneAfterConfirmation() {
        open(rex)
        editRex()
        val states = editStates()
        view<View>(ViewIds.editPetDeleteButton).performClick()
        idle()
        dialogButton(WhichButton.POSITIVE)
        // Passes only once p1 is gone from the server and a dialog is showing. That dialog is the
        // removal notice confirmed on the next line.
        TestBackend.waitFor { idle(); server.find("pets", "p1") == null && ShadowDialog.getLatestDialog().isShowing }
        assertEquals(listOf(PetEditState.Deleting, PetEditState.Deleted), states.drop(1))
        dialogButton(WhichButton.POSITIVE) // "pet removed": Done
        TestBackend.waitFor { idle(); destination() == R.id.petsListFragment && view<View>(ViewIds.petsListEmptyView).visibility == View.VISIBLE }
        // None of u1's pets remain. p9 belongs to u2 and is untouched.
        assertFalse(server.list("pets").any { it.asJsonObject["user_id"].asString == "u1" })
    }
}
