/*
 * Exercises the maintenance request screen under Robolectric against a test server seeded from the
 * JSON in `data`. Each test gets a freshly started server in setUp and calls open(), which signs
 * in u1 and launches the activity. The test then edits text fields, pick-list spinners, the entry
 * switch and the photo view, and checks the submit item's enabled state and the request the server
 * stored. settle() advances the main looper after each UI change so posted callbacks, such as
 * spinner selections, have run before an assertion.
 */
package com.garberen.android.ui.maintenancerequests

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.garberen.android.TestBackend
import com.garberen.android.ui.views.AddPhotoView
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaintenanceRequestActivityTest {

    /**
     * Seed data: the "issue" list is a child of "area", and area's only item, kitchen, has two
     * sub-items. User u1 has the maintenance feature and an empty maintenance_requests array.
     * Tests may edit the server's copy before open(), as the schedule test does with pick_lists.
     */
    private val data = """{"buildings": [{"id": "b1", "name": "One Lake Place", "emergency_phone": "5555550199",
        "subheader_text": "Staff are told at once.", "pick_lists": [
          {"id": "area", "title": "Area", "child_pick_list_ids": ["issue"], "items": [
            {"id": "kitchen", "name": "Kitchen", "items": [{"id": "sink", "name": "Sink"}, {"id": "oven", "name": "Oven"}]}]},
          {"id": "issue", "title": "Issue", "parent_id": "area"}]}],
      "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana", "features": ["maintenance"], "maintenance_requests": []}]}"""

    /**
     * Set in setUp for every test; activity is set only by open(), so reading activity or submit
     * before open() throws UninitializedPropertyAccessException.
     */
    private lateinit var server: StandInServer
    private lateinit var activity: MaintenanceRequestActivity

    @Before
    fun setUp() {
        server = TestBackend.start(data)
    }

    @After
    fun tearDown() = server.stop()

    private fun open() {
        // Signing in happens before the activity is built, so its whole setup() lifecycle runs
        // with u1 as the current user.
        TestBackend.signIn(server, "u1")
        val intent = MaintenanceRequestActivity.newIntent(ApplicationProvider.getApplicationContext())
        activity = Robolectric.buildActivity(MaintenanceRequestActivity::class.java, intent).setup().get()
        // Lets the loads posted during setup() reach the views before the caller asserts on them.
        settle()
    }

    /** Runs what is due, layout and spinner selections included. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * A getter rather than a stored value, so every read looks the item up again in the toolbar's
     * current menu.
     */
    private val submit: MenuItem get() = activity.findViewById<Toolbar>(R.id.action_bar).menu.findItem(R.id.action_submit)

    private fun text(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /** The camera app writes the file the photo view hands it. */
    private fun takePhoto() {
        // Registering a resolver makes the package manager report a handler for
        // ACTION_IMAGE_CAPTURE; the package and class names are arbitrary.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        shadowOf(activity.application).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // The click is expected to start the capture intent for a result, which the shadow then
        // hands back on the next line.
        activity.findViewById<View>(R.id.clickable_part).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        // The target file is rebuilt as filesDir/photos plus the last path segment of the
        // EXTRA_OUTPUT URI. The test therefore expects the URI to point into that directory.
        val photo = File(File(activity.filesDir, "photos"), capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // An 8x8 ARGB bitmap compressed to JPEG at quality 90 is enough to give a valid image
        // file.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data Intent, because the image is only in the file named by
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
    }

    @Test
    fun storesARequestWithItsPhotoAndPickListChoices() {
        open()
        assertEquals("Staff are told at once.", activity.findViewById<TextView>(R.id.maintenanceNotifyStaff).text.toString())
        // Visible because the building in `data` has an emergency_phone.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.maintenanceEmergencyPhoneButton).visibility)

        takePhoto()

        // Destructuring takes the first two PickListSpinner children in layout order: area first,
        // then its child issue. It fails if fewer than two are present.
        val (area, issue) = activity.findViewById<LinearLayout>(R.id.pick_lists_layout).children.filterIsInstance<PickListSpinner>().toList()
        assertFalse(issue.isEnabled)
        // Position 1 of area ends up stored as "kitchen", and position 1 of issue as "sink" (see
        // the stored ids below).
        area.setSelection(1)
        settle()
        assertTrue(issue.isEnabled)
        text(R.id.summary_edittext, "Leaking sink")
        // With a summary but no issue chosen, submit stays disabled, so each pick list must be
        // answered.
        assertFalse(submit.isEnabled)
        issue.setSelection(1)
        settle()
        assertTrue(submit.isEnabled)

        shadowOf(activity).clickMenuItem(R.id.action_submit)
        TestBackend.waitFor { activity.isFinishing }
        // Index 0 is this request, because u1 had no requests before the test.
        val stored = server.find("users", "u1").getAsJsonArray("maintenance_requests")[0].asJsonObject
        assertEquals("Leaking sink", stored["summary"].asString)
        assertTrue(stored["photo"].asString.isNotBlank())
        assertEquals("""["kitchen","sink"]""", stored["pick_list_item_ids"].toString())
        // The screen that opens next gets the submitted message as the snackbar extra.
        assertEquals(activity.getString(R.string.msg_maintenance_request_submitted),
            shadowOf(activity).nextStartedActivity.getStringExtra("md.extras.snackbar_message"))
    }

    @Test
    fun submitStaysDisabledWhileTheSummaryOrANeededScheduleIsEmpty() {
        // Removing pick_lists from the server's building before open() leaves only the summary and
        // schedule rules gating submit.
        server.find("buildings", "b1").remove("pick_lists")
        open()
        assertFalse(submit.isEnabled)
        text(R.id.summary_edittext, "Broken light")
        // With the entry switch as it starts, a summary alone is enough.
        assertTrue(submit.isEnabled)
        // Refusing entry asks for a schedule.
        activity.findViewById<SwitchCompat>(R.id.allowed_to_enter_unit_switch_compat).isChecked = false
        assertFalse(submit.isEnabled)
        text(R.id.schedule_info_edittext, "Weekdays after 5")
        assertTrue(submit.isEnabled)
        // Clearing the summary disables submit again even though a schedule is now filled in.
        text(R.id.summary_edittext, "")
        assertFalse(submit.isEnabled)
    }

    @Test
    fun aPickWithoutAFilePathOrACancelledRetakeKeepsThePhoto() {
        open()
        val photoView = activity.findViewById<AddPhotoView>(R.id.add_photo_view)
        // The picked image's provider has no file path column.
        photoView.pickPhoto()
        // The URI names a file under filesDir/photos that the test never writes, and it is
        // delivered as a gallery pick result.
        val picked = FileProvider.getUriForFile(activity, "com.garberen.onelakeplace.fileprovider", File(activity.filesDir, "photos/picked.jpg"))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))

        takePhoto()
        val encoded = photoView.getBase64EncodedImage()
        // The later camera photo is what gets encoded, so a pick without a file path does not
        // block a following capture.
        assertTrue(encoded.isNotEmpty())

        // A second later (the file names have one-second resolution) the camera is opened again and cancelled.
        Thread.sleep(1000)
        activity.findViewById<View>(R.id.clickable_part).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The encoded image is unchanged, so cancelling a retake neither clears nor replaces the
        // photo already held.
        assertEquals(encoded, photoView.getBase64EncodedImage())
    }
}
