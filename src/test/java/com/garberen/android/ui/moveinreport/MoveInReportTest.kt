/*
 * Tests the move-in report room, summary and signing screens against a test server. Each test
 * calls start() with one of two seed variants. start() fetches the report by token and stores it
 * on the application before any screen opens. Tests move between screens through press() and
 * open(), which build whatever activity the previous one started. Assertions then read the report
 * back from the server's live JSON through report(), room() and item(). takePhoto() fakes a camera
 * capture by writing the requested file, and the last two tests deliver the result only after the
 * screen has been recreated or destroyed.
 */
package com.garberen.android.ui.moveinreport

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.garberen.android.Application
import com.garberen.android.TestBackend
import com.garberen.android.ViewIds
import com.garberen.android.network.moveinreport.MoveInReportApi
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.standin.StandInServer
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A tall screen lets rows up to the summary's position 4 be laid out, so
 * findViewHolderForAdapterPosition can find them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MoveInReportTest {

    /** Three rooms; answered: the kitchen done with an issue and a photo on the sink, the bathroom skipped. */
    private fun data(answered: Boolean) = """{"buildings": [{"id": "b1", "name": "One Lake Place", "legal_text": "<p>I confirm this report.</p>"}],
      "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana", "features": ["move_in_reports"],
        "move_in_report": {"id": "r1", "template_id": "t1", "token": "tok1", "is_closed": false, "rooms": [
          {"id": "kitchen", "name": "Kitchen", "is_complete": $answered, "items": [
            {"id": "sink", "name": "Sink", "notes": "${if (answered) "Drips" else ""}", "is_selected": $answered,
              "attachments": [${if (answered) """{"id": "p1", "url": ""}""" else ""}]},
            {"id": "oven", "name": "Oven"}]},
          {"id": "bath", "name": "Bathroom", "is_skipped": $answered, "items": [{"id": "tub", "name": "Tub"}]},
          {"id": "bed", "name": "Bedroom", "items": [{"id": "closet", "name": "Closet"}]}]}}]}"""

    /**
     * Set only inside start(); every test calls start() first, because tearDown stops the server
     * unconditionally.
     */
    private lateinit var server: StandInServer
    /**
     * A getter, so each use fetches the application context again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** Fetches the report by its token and keeps it, as the home card does before opening it. */
    private fun start(answered: Boolean = false) {
        server = TestBackend.start(data(answered))
        TestBackend.signIn(server, "u1")
        // The call runs synchronously; the test fails if the response has no body.
        context.moveInReport = MoveInReportApi.create().get("tok1").execute().body()!!.report
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Reads the server's current JSON on every call, so later writes by the screens are visible to
     * assertions.
     */
    private fun report(): JsonObject = server.find("users", "u1").getAsJsonObject("move_in_report")
    private fun room(i: Int) = report().getAsJsonArray("rooms")[i].asJsonObject
    private fun item(room: Int, i: Int) = room(room).getAsJsonArray("items")[i].asJsonObject

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Clicks the button, waits for the answer to close the screen and opens the one it started. */
    private fun press(activity: Activity, button: Int): Activity {
        activity.findViewById<View>(button).performClick()
        // The screen finishes only after the server's answer, so waiting on isFinishing also waits
        // for the save.
        TestBackend.waitFor { activity.isFinishing }
        return open(shadowOf(activity).nextStartedActivity)
    }

    /** The row at that adapter position (0 is the header row). */
    private fun row(activity: Activity, recycler: Int, position: Int): View {
        // Idling the main looper first runs pending layout, so the holder at that position exists.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity.findViewById<RecyclerView>(recycler).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun issue(row: View) = row.findViewById<EditText>(ViewIds.moveInReportItemIssueText)

    private fun grid(row: View) = row.findViewById<GridView>(ViewIds.moveInReportItemImageGridView)

    @Test
    fun aRunThroughTheRoomsIsStored() {
        start()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val kitchen = open(MoveInReportRoomActivity.createFirstRoomIntent(context))
        assertEquals("Kitchen", kitchen.findViewById<Toolbar>(ViewIds.toolbar).title)
        // Position 1 is the sink, the first item after the header.
        val sink = row(kitchen, ViewIds.roomItemsRecycler, 1)
        // Turning the switch on marks the item as having an issue, which the notes and photo
        // belong to.
        sink.findViewById<SwitchCompat>(ViewIds.moveInReportItemSwitch).performClick()
        issue(sink).setText("Drips")
        // Cell 0 of a grid with no photos is the add-photo cell; clicking its view starts the
        // camera for a result.
        grid(sink).adapter.getView(0, null, grid(sink)).performClick()
        val capture = shadowOf(kitchen).nextStartedActivityForResult
        val uri = capture.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file is written to filesDir/move_in_report under the last segment of the
        // EXTRA_OUTPUT URI, the name the screen asked the camera to use.
        File(kitchen.filesDir, "move_in_report/${uri.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(kitchen).receiveResult(capture.intent, Activity.RESULT_OK, null)
        // The toast confirms the upload finished before the test leaves the room.
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Photo uploaded" }

        val bath = press(kitchen, ViewIds.nextRoomButton)
        // The skip button's label includes the room name.
        assertEquals("I don't have a Bathroom", bath.findViewById<TextView>(ViewIds.skipRoomButton).text)
        val bed = press(bath, ViewIds.skipRoomButton)
        // Duplicating the bedroom opens a copy with the same name, and pressing next on the copy
        // reaches the summary.
        val copy = press(bed, ViewIds.duplicateRoomButton)
        assertEquals("Bedroom", copy.findViewById<Toolbar>(ViewIds.toolbar).title)
        assertTrue(press(copy, ViewIds.nextRoomButton) is MoveInReportSummaryActivity)

        // The duplicate was added as a fourth room on the server.
        assertEquals(listOf("Kitchen", "Bathroom", "Bedroom", "Bedroom"), report().getAsJsonArray("rooms").map { it.asJsonObject["name"].asString })
        assertEquals("Drips", item(0, 0)["notes"].asString)
        assertEquals(1, item(0, 0).getAsJsonArray("attachments").size())
        // The oven was never switched on, so it is stored as not selected.
        assertEquals(false, item(0, 1)["is_selected"].asBoolean)
        // Every room except the skipped bathroom is complete; only the bathroom is marked skipped.
        assertEquals(listOf(true, false, true, true), (0..3).map { room(it)["is_complete"].asBoolean })
        assertEquals(listOf(false, true, false, false), (0..3).map { room(it)["is_skipped"].asBoolean })
    }

    @Test
    fun theSummaryShowsEachRoomsState() {
        start(answered = true)
        val summary = open(MoveInReportSummaryActivity.newIntent(context))
        // Rows 1 to 3 are the three rooms; row 0 is the header.
        val texts = (1..3).map { row(summary, ViewIds.roomsRecycler, it) }
        // A skipped room's name gets a "(skipped)" suffix.
        assertEquals(listOf("Kitchen", "Bathroom (skipped)", "Bedroom"), texts.map { it.findViewById<TextView>(ViewIds.roomName).text.toString() })
        // Only the completed kitchen shows the indicator; neither the skipped bathroom nor the
        // untouched bedroom does.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), texts.map { it.findViewById<View>(ViewIds.roomCompleteIndicator).visibility })
        // The items line lists the selected items, which for the kitchen is only the sink.
        assertEquals("Sink", texts[0].findViewById<TextView>(ViewIds.roomItemsNames).text.toString())
        // The bedroom has no selected items, so its items line is hidden.
        assertEquals(View.GONE, texts[2].findViewById<View>(ViewIds.roomItemsLayout).visibility)
    }

    @Test
    fun editingARoomFromTheSummarySavesIt() {
        start(answered = true)
        val summary = open(MoveInReportSummaryActivity.newIntent(context))
        row(summary, ViewIds.roomsRecycler, 1).performClick()
        val kitchen = open(shadowOf(summary).nextStartedActivity)
        // Opened from the summary, the room shows only save; skip and next are hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(ViewIds.skipRoomButton, ViewIds.nextRoomButton, ViewIds.saveRoomButton)
            .map { kitchen.findViewById<View>(it).visibility })
        val sink = row(kitchen, ViewIds.roomItemsRecycler, 1)
        assertEquals("Drips", issue(sink).text.toString())
        issue(sink).setText("Drips and leaks")
        kitchen.findViewById<View>(ViewIds.saveRoomButton).performClick()
        TestBackend.waitFor { kitchen.isFinishing }
        assertEquals("Drips and leaks", item(0, 0)["notes"].asString)
    }

    /**
     * In the answered report the footer row with the finish button sits at position 4, after the
     * header and three rooms.
     */
    @Test
    fun signingClosesTheReport() {
        start(answered = true)
        val summary = open(MoveInReportSummaryActivity.newIntent(context))
        row(summary, ViewIds.roomsRecycler, 4).findViewById<View>(ViewIds.finishReport).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The signing sheet is found from the summary's decor view, so it must be shown inside the
        // summary's window.
        val sheet = summary.window.decorView
        // The building's legal_text is HTML, and the sheet shows its plain text; trim removes
        // leftover whitespace.
        assertEquals("I confirm this report.", sheet.findViewById<TextView>(ViewIds.legalText).text.toString().trim())
        sheet.findViewById<CheckBox>(ViewIds.checkboxAgree).isChecked = true
        // A stroke from down to up: x runs 10, 60, 90 and y is half of x (5, 30, 45), with event
        // times t+10, t+60 and t+90.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f).forEach { (action, x) ->
            sheet.findViewById<SignaturePad>(ViewIds.signaturePad).dispatchTouchEvent(MotionEvent.obtain(t, t + x.toLong(), action, x, x / 2, 0))
        }
        sheet.findViewById<View>(ViewIds.submitSignature).performClick()
        // The summary finishes after the server accepts the signature, and the report is then
        // closed on the server.
        TestBackend.waitFor { summary.isFinishing }
        assertEquals("Move In checklist signed successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(report()["is_closed"].asBoolean)
    }

    @Test
    fun aPhotoLeavesTheGridOnceTheServerDeletedIt() {
        start(answered = true)
        val kitchen = open(MoveInReportRoomActivity.createRoomIntent(context, "kitchen", false))
        val sink = row(kitchen, ViewIds.roomItemsRecycler, 1)
        // 2 cells: the sink's one stored photo plus the add-photo cell.
        assertEquals(2, grid(sink).adapter.count)
        // performItemClick goes through the grid's item click listener; the positive button of the
        // dialog it opens confirms the delete.
        grid(sink).performItemClick(grid(sink).adapter.getView(0, null, grid(sink)), 0, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Photo deleted" }
        assertEquals(0, item(0, 0).getAsJsonArray("attachments").size())
        // A freshly looked-up row shows 1 cell, only the add-photo cell, after the server deleted
        // the photo.
        assertEquals(1, grid(row(kitchen, ViewIds.roomItemsRecycler, 1)).adapter.count)
    }

    @Test
    fun aSkippedRoomLeftEmptyClosesWithoutCompleting() {
        start(answered = true)
        val bath = open(MoveInReportRoomActivity.createRoomIntent(context, "bath", false))
        // Backing out of the skipped bathroom without answering finishes at once.
        bath.onBackPressed()
        assertTrue(bath.isFinishing)
        // The seed data gives the bathroom no is_complete key, and it still has none after
        // closing.
        assertFalse(room(1).has("is_complete"))
    }

    @Test
    fun saveAndQuitKeepsTheAnswersOfAnUnfinishedRoom() {
        start()
        val kitchen = open(MoveInReportRoomActivity.createFirstRoomIntent(context))
        val sink = row(kitchen, ViewIds.roomItemsRecycler, 1)
        sink.findViewById<SwitchCompat>(ViewIds.moveInReportItemSwitch).performClick()
        issue(sink).setText("Scratched")
        // Save-and-quit stores what the room holds without finishing it, so the notes are kept
        // while is_complete stays false.
        kitchen.findViewById<Toolbar>(ViewIds.toolbar).menu.performIdentifierAction(ViewIds.action_save_and_quit, 0)
        TestBackend.waitFor { kitchen.isFinishing }
        assertEquals("Scratched", item(0, 0)["notes"].asString)
        assertEquals(false, room(0)["is_complete"].asBoolean)
    }

    @Test
    fun aRecycledRowDoesNotOpenTheKeyboard() {
        start(answered = true)
        val kitchen = open(MoveInReportRoomActivity.createRoomIntent(context, "kitchen", false))
        val recycler = kitchen.findViewById<RecyclerView>(ViewIds.roomItemsRecycler)
        // The oven's row (no problems) is reused for the sink, which has an issue.
        recycler.adapter!!.bindViewHolder(recycler.getChildViewHolder(row(kitchen, ViewIds.roomItemsRecycler, 2)), 1)
        // Rebinding a row whose item has an issue must not bring up the soft keyboard.
        assertFalse(shadowOf(kitchen.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun switchingBackToAnIssueSavesTheTextItShows() {
        start()
        val kitchen = open(MoveInReportRoomActivity.createFirstRoomIntent(context))
        val sink = row(kitchen, ViewIds.roomItemsRecycler, 1)
        val switch = sink.findViewById<SwitchCompat>(ViewIds.moveInReportItemSwitch)
        switch.performClick()
        issue(sink).setText("Scratched")
        // Three clicks turn the switch on, off and on again.
        switch.performClick()
        switch.performClick()
        kitchen.findViewById<Toolbar>(ViewIds.toolbar).menu.performIdentifierAction(ViewIds.action_save_and_quit, 0)
        TestBackend.waitFor { kitchen.isFinishing }
        // Whatever notes the field shows after switching back are the notes saved.
        assertEquals(issue(sink).text.toString(), item(0, 0)["notes"].asString)
    }

    /** Taps the sink's add-photo cell and writes the file the camera app is handed; returns the capture request. */
    private fun takePhoto(activity: Activity): Intent {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val sink = row(activity, ViewIds.roomItemsRecycler, 1)
        grid(sink).adapter.getView(0, null, grid(sink)).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        File(activity.filesDir, "move_in_report/${capture.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result is not delivered here; the caller decides when the camera's answer arrives.
        return capture
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsUploaded() {
        start()
        val controller = Robolectric.buildActivity(MoveInReportRoomActivity::class.java,
            MoveInReportRoomActivity.createRoomIntent(context, "kitchen", false)).setup()
        val capture = takePhoto(controller.get())
        // The activity is recreated between starting the camera and getting its result, and the
        // result goes to the new instance.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null)
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Photo uploaded" }
        assertEquals(1, item(0, 0).getAsJsonArray("attachments").size())
    }

    @Test
    fun aPhotoStillWaitingToUploadWhenTheRoomClosesIsUploaded() {
        start()
        val controller = Robolectric.buildActivity(MoveInReportRoomActivity::class.java,
            MoveInReportRoomActivity.createRoomIntent(context, "kitchen", false)).setup()
        val capture = takePhoto(controller.get())
        // The upload waits behind other background work until the screen is gone.
        val busy = CountDownLatch(1)
        // SERIAL_EXECUTOR runs tasks one at a time, so this blocking task holds up any later
        // AsyncTask work. The latch wait gives up after 5 seconds if it is never released.
        AsyncTask.SERIAL_EXECUTOR.execute { busy.await(5, TimeUnit.SECONDS) }
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null)
        // The screen is fully destroyed while the upload is still queued.
        controller.pause().stop().destroy()
        // Releasing the latch lets the queued upload run after the activity is gone.
        busy.countDown()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Photo uploaded" }
        assertEquals(1, item(0, 0).getAsJsonArray("attachments").size())
    }
}
