/*
 * Drives the visitor and authorized entrant forms end to end. Each test starts a StandInServer
 * whose user has both features and empty lists, fills fields by id, presses the toolbar's submit
 * item and reads back what the server stored in the user's JSON. Sending is asynchronous, so every
 * check after a submit goes through TestBackend.waitFor, which pumps the main looper until the
 * Activity finishes or the expected text appears.
 */
package com.garberen.android.ui.authorizedentrants

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.garberen.android.TestBackend
import com.garberen.onelakeplace.R
import com.garberen.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate

@RunWith(RobolectricTestRunner::class)
class EntryFormsTest {

    private val data = """{"buildings": [{"id": "b1", "name": "One Lake Place", "settings": {"terms_and_conditions": "Entrants sign in at the desk."}}],
      "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana", "features": ["visitors", "authorized_entrants"],
        "visitors": [], "authorized_entrants": []}]}"""

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = TestBackend.start(data)
        TestBackend.signIn(server, "u1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Idling the main looper after setup lets work posted during creation run before the test
     * reads views or menu items.
     */
    private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type,
        android.content.Intent(ApplicationProvider.getApplicationContext(), type)).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun Activity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * The submit item is looked up on the toolbar with id action_bar, so this fails if that
     * toolbar's menu has no submit item.
     */
    private fun Activity.submitEnabled() =
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.action_bar).menu.findItem(R.id.action_submit).isEnabled

    private fun stored(list: String) = server.find("users", "u1").getAsJsonArray(list)

    /**
     * Searches the view tree depth first for a TextView whose text equals the string exactly, at
     * any depth.
     */
    private fun shows(view: View, text: String): Boolean =
        view is TextView && view.text.toString() == text || view is ViewGroup && view.children.any { shows(it, text) }

    private fun Activity.fillEntrant() {
        text(R.id.name_edittext, "Rex Walker")
        text(R.id.company_edittext, "Dog Walkers Inc.")
        text(R.id.entry_dates_edittext, "Weekdays at noon")
    }

    @Test
    fun storesAVisitor() {
        val activity = open(NewVisitorActivity::class.java)
        // The spaces around the name are deliberate: the stored name is expected to be trimmed.
        activity.text(R.id.name_edittext, " Ada Guest ")
        activity.findViewById<View>(R.id.delivery_text).performClick()
        activity.findViewById<View>(R.id.meet_in_lobby).performClick()
        assertTrue(activity.submitEnabled())
        shadowOf(activity).clickMenuItem(R.id.action_submit)
        // Finishing is taken as the sign that the server accepted the request.
        TestBackend.waitFor { activity.isFinishing }
        val visitor = stored("visitors")[0].asJsonObject
        assertEquals("Ada Guest", visitor["name"].asString)
        assertTrue(visitor["delivery"].asBoolean && visitor["meet_in_lobby"].asBoolean)
        // The confirmation travels to the next screen as an Intent extra rather than being shown
        // on this one.
        assertEquals(activity.getString(R.string.msg_visitor_request_submitted),
            shadowOf(activity).nextStartedActivity.getStringExtra("md.extras.snackbar_message"))
    }

    @Test
    fun storesAnAuthorizedEntrantAfterShowingTheBuildingsTerms() {
        val activity = open(NewAuthorizedEntrantActivity::class.java)
        activity.fillEntrant()
        activity.findViewById<View>(R.id.view_terms_and_conditions_link).performClick()
        // The terms text in the dialog comes from the building settings in the test data.
        assertEquals("Entrants sign in at the desk.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.terms_and_conditions_text).text.toString())
        activity.findViewById<CheckBox>(R.id.terms_and_conditions_checkbox).isChecked = true
        shadowOf(activity).clickMenuItem(R.id.action_submit)
        TestBackend.waitFor { activity.isFinishing }
        val entrant = stored("authorized_entrants")[0].asJsonObject
        assertEquals("Dog Walkers Inc.", entrant["company"].asString)
        assertEquals("Weekdays at noon", entrant["entry_dates"].asString)
        // Only the day of month is compared: the stored date is a JSON object with a dayOfMonth
        // field, and it must be tomorrow's, which plusDays keeps right across a month end.
        assertEquals(LocalDate.now().plusDays(1).dayOfMonth, entrant["expiration_date"].asJsonObject["dayOfMonth"].asInt)
        assertEquals(activity.getString(R.string.msg_authorized_entrant_request_submitted),
            shadowOf(activity).nextStartedActivity.getStringExtra("md.extras.snackbar_message"))
    }

    @Test
    fun theProgressBarShowsOnlyWhileAFormIsSent() {
        val visitor = open(NewVisitorActivity::class.java).apply { text(R.id.name_edittext, "Ada Guest") }
        val entrant = open(NewAuthorizedEntrantActivity::class.java).apply {
            fillEntrant()
            findViewById<CheckBox>(R.id.terms_and_conditions_checkbox).isChecked = true
        }
        for (activity in listOf(visitor, entrant)) {
            // Exactly one ProgressBar must sit directly in the decor view; single fails if there
            // are none or several.
            val bar = (activity.window.decorView as ViewGroup).children.filterIsInstance<ProgressBar>().single()
            // The submit and the visibility check both run while this block holds the lock on the
            // server's data.
            synchronized(server.data()) { // the backend answers only after the check
                shadowOf(activity).clickMenuItem(R.id.action_submit)
                assertEquals(View.VISIBLE, bar.visibility)
            }
            TestBackend.waitFor { activity.isFinishing }
            // After the answer the bar must be GONE, not merely INVISIBLE.
            assertEquals(View.GONE, bar.visibility)
        }
    }

    @Test
    fun refusesAnAuthorizedEntrantWithoutAcceptedTerms() {
        val activity = open(NewAuthorizedEntrantActivity::class.java)
        activity.fillEntrant()
        // Without the ticked checkbox the submit item starts disabled, yet clickMenuItem still
        // fires it.
        assertFalse(activity.submitEnabled())
        // Sent anyway, the backend refuses it.
        shadowOf(activity).clickMenuItem(R.id.action_submit)
        val error = activity.getString(R.string.error_submitting_authorized_entrant_request)
        // The error appears somewhere under the coordinator layout, so the whole subtree is
        // searched.
        TestBackend.waitFor { shows(activity.findViewById(R.id.coordinator_layout), error) }
        assertEquals(0, stored("authorized_entrants").size())
        assertFalse(activity.isFinishing)
        // After the refusal the form stays open and the submit item is enabled again.
        assertTrue(activity.submitEnabled())
    }
}
