package com.garberen.android.ui.login

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.TestBackend
import com.garberen.android.auth.CurrentUserApi
import com.garberen.onelakeplace.R
import com.garberen.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticateActivityTest {

    /**
     * Nullable because each test starts the server inside `start()`. `stop` uses `?.` so a test
     * that fails before starting one does not throw again in teardown.
     */
    private var server: StandInServer? = null

    /**
     * The `buildings` JSON is spliced in as-is, so a test can pass "[]" to seed no buildings at
     * all.
     */
    private fun start(buildings: String = """[{"id": "b1", "name": "One Lake Place"}]"""): AuthenticateActivity {
        server = TestBackend.start("""{"buildings": $buildings, "user_requests": [], "users": [{"id": "u1", "building_id": "b1",
            "first_name": "Dana", "email": "dana@example.com", "password": "secret", "phone": "5555550100", "pin": "1234",
            "features": []}]}""")
        return Robolectric.buildActivity(AuthenticateActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server?.stop()
    }

    private fun AuthenticateActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun AuthenticateActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun AuthenticateActivity.waitForStep(containerId: Int) = TestBackend.waitFor { findViewById<View>(containerId).visibility == View.VISIBLE }

    /**
     * Null when the activity recorded no start. Reading it also removes that intent from the
     * record.
     */
    private fun AuthenticateActivity.homeOpened() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun knownPhoneAndRightPinSignIn() {
        val activity = start()
        // The phone is typed in formatted form while the stored phone is plain digits, so the flow
        // must match the two.
        activity.type(R.id.authEnterPhoneInput, "(555) 555-0100")
        activity.click(R.id.authEnterPhoneButtonNext)
        activity.waitForStep(R.id.authEnterCodeContainer)

        // A wrong code shows the error and stores no token. The right code then works on the same
        // step.
        activity.type(R.id.authEnterCodeInput, "9999")
        activity.click(R.id.authEnterCodeButtonNext)
        activity.waitForStep(R.id.authEnterCodeErrorText)
        assertEquals("The code you entered is incorrect", activity.findViewById<android.widget.TextView>(R.id.authEnterCodeErrorText).text.toString())
        assertNull(AppPreferences.getAuthToken())

        activity.type(R.id.authEnterCodeInput, "1234")
        activity.click(R.id.authEnterCodeButtonNext)
        TestBackend.waitFor { activity.isFinishing }
        assertEquals("com.garberen.android.ui.home.myunit.HomeScreenActivity", activity.homeOpened())
        assertEquals("Dana", Application.getInstance().currentUser.firstName)
        // `runBlocking` calls the suspend API. A 401 for a token the server never issued shows
        // that the endpoint really checks tokens.
        assertEquals(401, runBlocking { CurrentUserApi.create().getCurrentUserWithToken("unknown") }.code())
    }

    @Test
    fun unknownPhoneAsksForDetailsThenTheBuildingAndItsPin() {
        val activity = start()
        // This number belongs to no stored user, so the flow asks for more details.
        activity.type(R.id.authEnterPhoneInput, "5555550111")
        activity.click(R.id.authEnterPhoneButtonNext)
        activity.waitForStep(R.id.authEnterMoreInfoContainer)

        activity.type(R.id.authEnterMoreInfoFirstName, "Lee")
        activity.type(R.id.authEnterMoreInfoLastName, "Park")
        activity.type(R.id.authEnterMoreInfoEmail, "lee@example.com")
        activity.type(R.id.authEnterMoreInfoUnitNumber, "3C")
        activity.click(R.id.authEnterMoreInfoButtonNext)
        activity.waitForStep(R.id.authPropertyPickerContainer)
        val building = activity.findViewById<LinearLayout>(R.id.authPropertyPickerButtonContainer).getChildAt(0) as Button
        assertEquals("One Lake Place", building.text.toString())

        building.performClick()
        activity.waitForStep(R.id.authEnterCodeContainer)
        // The pin only exists in the request the app created on the server, so the test reads it
        // from there.
        val pin = server!!.list("user_requests")[0].asJsonObject["pin"].asString
        activity.type(R.id.authEnterCodeInput, pin)
        activity.click(R.id.authEnterCodeButtonNext)
        TestBackend.waitFor { activity.isFinishing }
        assertEquals("Lee", Application.getInstance().currentUser.firstName)
    }

    @Test
    fun userNotFoundSignsInWithEmail() {
        // With no buildings seeded, pressing Next on the details step, with the fields left empty,
        // leads to the unable-to-find-user step.
        val activity = start(buildings = "[]")
        activity.type(R.id.authEnterPhoneInput, "5555550111")
        activity.click(R.id.authEnterPhoneButtonNext)
        activity.waitForStep(R.id.authEnterMoreInfoContainer)
        activity.click(R.id.authEnterMoreInfoButtonNext)
        activity.waitForStep(R.id.authUnableToFindUserContainer)
        activity.click(R.id.authUnableToFindUserButtonOk)
        activity.waitForStep(R.id.authEmailLoginContainer)

        activity.type(R.id.authEmailLoginEmail, "dana@example.com")
        // A wrong password must show the error step. The correct one then finishes sign-in.
        activity.type(R.id.authEmailLoginPassword, "wrong")
        activity.click(R.id.authEmailLoginButtonSignIn)
        activity.waitForStep(R.id.authEmailLoginErrorText)

        activity.type(R.id.authEmailLoginPassword, "secret")
        activity.click(R.id.authEmailLoginButtonSignIn)
        TestBackend.waitFor { activity.isFinishing }
        assertEquals("com.garberen.android.ui.home.myunit.HomeScreenActivity", activity.homeOpened())
    }
}
