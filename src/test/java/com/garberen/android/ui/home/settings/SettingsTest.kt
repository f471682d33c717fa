package com.garberen.android.ui.home.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.TestBackend
import com.garberen.android.api.Api
import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.ui.settings.CreateFeedbackActivity
import com.garberen.android.ui.settings.NotificationSettingsActivity
import com.garberen.onelakeplace.R
import com.garberen.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server: StandInServer = TestBackend.start("""{"buildings": [{"id": "b1", "name": "One Lake Place"}],
      "users": [{"id": "u1", "building_id": "b1", "name": "Dana Rivera", "email": "dana@example.com", "phone": "5555550100"}]}""")
    /**
     * The property initializer has already started `server` when this first runs, because
     * properties are initialized in order.
     */
    private val settings by lazy {
        TestBackend.signIn(server, "u1")
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Clicks the settings card and starts the screen it opens. */
    private fun <T : Activity> open(card: Int, screen: Class<T>): T {
        settings.findViewById<View>(card).performClick()
        // `peekNextStartedActivity` keeps the intent for building the screen.
        // `nextStartedActivity` on the next line removes it from the record, so the peek must come
        // first.
        val intent = shadowOf(settings).peekNextStartedActivity()
        assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Waits until no request is under way and its answer has reached the screen. */
    private fun settle() {
        // `runningCallsCount` counts calls in progress on the shared `Api.client`, so this waits
        // for the request to finish, not for the screen to update.
        TestBackend.waitFor { Api.client.dispatcher().runningCallsCount() == 0 }
        TestBackend.waitFor { true }
    }

    @Test
    fun settingsShowsTheUsersDetails() {
        assertEquals("Dana Rivera", text(settings, R.id.settingsNameText))
        assertEquals("dana@example.com", text(settings, R.id.settingsEmailText))
        assertEquals("5555550100", text(settings, R.id.settingsPhoneText))
        assertEquals("Version 3.21", text(settings, R.id.settingsBuildInfoVersionText))
    }

    @Test
    fun newPhotoReachesTheServerAndTheUser() {
        val changePhoto = open(R.id.settingsChangePhoto, ChangePhotoActivity::class.java)
        changePhoto.findViewById<View>(R.id.pick_photo_button).performClick()
        val pick = shadowOf(changePhoto).nextStartedActivityForResult
        // Registers three bytes under a content URI so the app can read the "picked" image. That
        // URI is returned as the picker's result in the `RESULT_DATA_URI` extra.
        val uri = Uri.parse("content://gallery/images/1")
        shadowOf(changePhoto.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        shadowOf(changePhoto).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("RESULT_DATA_URI", uri))
        TestBackend.waitFor { changePhoto.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(changePhoto).resultCode)
        val avatarUrl = StandInServer.string(server.find("users", "u1"), "avatar_url")!!
        // The server stores the photo as a base64 JPEG data URI. The app's current user must end
        // up with the same string.
        assertTrue(avatarUrl.startsWith("data:image/jpeg;base64,"))
        assertEquals(avatarUrl, Application.getInstance().currentUser.avatarUrl)
    }

    @Test
    fun notificationChoiceIsSavedAndReadBack() {
        val first = open(R.id.settingsNotification, NotificationSettingsActivity::class.java)
        val push = first.findViewById<CompoundButton>(R.id.push_switch)
        TestBackend.waitFor { push.isChecked } // on until the user turns it off
        push.performClick()
        TestBackend.waitFor { server.find("users", "u1").getAsJsonObject("notification_settings").get("push").asBoolean == false }
        // A second instance is built directly, not through settings, so its switch state can only
        // come from what the server saved.
        val second = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        settle()
        assertFalse(second.findViewById<CompoundButton>(R.id.push_switch).isChecked)
    }

    @Test
    fun feedbackReachesTheServer() {
        val feedback = open(R.id.settingsFeedback, CreateFeedbackActivity::class.java)
        // The leading and trailing spaces are deliberate. The server must receive the trimmed
        // text.
        feedback.findViewById<EditText>(R.id.feedback).setText(" The gym is great ")
        feedback.findViewById<View>(R.id.action_submit).performClick()
        TestBackend.waitFor { feedback.isFinishing }
        val sent = server.list("feedback")[0].asJsonObject
        assertEquals("The gym is great", StandInServer.string(sent, "feedback"))
        assertEquals("u1", StandInServer.string(sent, "user_id"))
    }

    @Test
    fun termsOpenInTheWebViewDialog() {
        settings.findViewById<View>(R.id.settingsTermsOfService).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(settings.getString(R.string.config_url_terms_of_service),
            shadowOf(dialog.findViewById<WebView>(R.id.settingsDialogWebView)).lastLoadedUrl)
    }

    @Test
    fun signOutClearsTheToken() {
        settings.findViewById<View>(R.id.settingsSignOut).performClick()
        assertNull(AppPreferences.getAuthToken())
    }

    @Test
    fun seventhTapClearsTheCacheAndThirdLongPressClearsTheOverrideColour() {
        // Six taps leave the cached file alone; only the seventh tap deletes it.
        val cached = File(settings.cacheDir, "image").apply { writeText("x") }
        val userInfo = settings.findViewById<View>(R.id.settingsUserInfoLayout)
        repeat(6) { userInfo.performClick() }
        assertTrue(cached.exists())
        userInfo.performClick()
        assertFalse(cached.exists())

        // After the colour is set, three long presses bring up a dialog. Its negative button must
        // clear the colour back to null.
        settings.themeStore.setColor("#FC2828")
        repeat(3) { userInfo.performLongClick() }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertNull(settings.themeStore.color)
    }
}
