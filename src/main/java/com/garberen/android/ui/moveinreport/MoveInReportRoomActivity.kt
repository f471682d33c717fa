/*
 * Shows one room of the move-in report as a list of its items, lets the user attach photos, and
 * saves, completes, duplicates or skips the room on the server. Room data comes from the report
 * held by Application, and each successful room call replaces that report with the one in the
 * response before moving on. Photo capture is a chain: requestCameraPhoto stores pending item and
 * attachment ids, the camera writes to a file derived from them, and onActivityResult rebuilds
 * that path to show and upload it. With firstRunThrough set, screens walk the rooms in list order.
 */
package com.garberen.android.ui.moveinreport

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.MoveInReportRoom
import com.garberen.android.network.moveinreport.MoveInReportApi
import com.garberen.android.ui.moveinreport.AttachmentGridAdapter.Attachment
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.ResponseCallback
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import kotlinx.android.synthetic.main.activity_move_in_report_room.*
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each instance edits exactly one room, picked by the room id extra; navigation between rooms
 * finishes this instance and starts a new one.
 */
class MoveInReportRoomActivity : BrandedActivity() {
    private val screenTitle = "Move In Report"
    /**
     * Item whose photo is being taken; set before the permission check so a grant can retry the
     * capture for the same item.
     */
    private var pendingRoomItemId: String? = null
    /**
     * Id of the photo in progress, generated per capture; together with pendingRoomItemId it fixes
     * the file the camera writes to.
     */
    private var pendingAttachmentId: String? = null
    /**
     * Every photo file this instance has added, kept so onDestroy can delete the local copies.
     */
    private val capturedPhotoFiles: MutableList<File> = mutableListOf()
    private val moveInReportApi = MoveInReportApi.create()

    /**
     * Missing extras or a missing flag both count as false, so the room is then edited on its own
     * rather than as a step in the sequence.
     */
    private val firstRunThrough: Boolean by lazy {
        intent.extras?.getBoolean(EXTRA_FIRST_RUN_THROUGH) ?: false
    }

    /**
     * Resolved once, on first access, from the report current at that moment; later report
     * replacements by response handlers do not change this object.
     */
    private val room: MoveInReportRoom by lazy {
        val roomId = intent.extras
            ?.getString(EXTRA_ROOM_ID)
            ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity without roomId")
        // Throws when the id no longer appears in the report, so a stale intent fails at startup
        // instead of editing an unknown room.
        moveInReport.rooms.firstOrNull { it.id == roomId }
            ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity, could not find room with id: $roomId")
    }

    /**
     * Seeds the adapter's editable state from the room; later edits live only in the adapter until
     * a request built from it is sent.
     */
    private val roomItemsAdapter: RoomItemsAdapter by lazy {
        RoomItemsAdapter(
            room.items.map {
                // Server attachments are reduced to id and url pairs, and item notes become the
                // initial issue text.
                RoomItemsAdapter.RoomItemState(it.id, it.name, it.attachments.map { Attachment(it.id, it.url) }, it.notes, it.isSelected)
            },
            this::requestCameraPhoto,
            this::askAboutPhotoDeletion
        )
    }

    /**
     * Read from Application on every access because response handlers swap the report, so room
     * lookups for navigation see the newest list.
     */
    private val moveInReport: MoveInReport
        get() {
            return Application.getInstance().moveInReport
                ?: throw IllegalStateException("No MoveInReport found")
        }

    /**
     * Not cancelable, so the user cannot dismiss it while a room request is in flight; every
     * response or error handler takes it down.
     */
    private val savingDialog: MaterialDialog by lazy {
        MaterialDialog(this)
            .message(R.string.dialog_content_saving)
            .cancelable(false)
    }

    override val screenName = screenTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_in_report_room)
        // A capture may still be in the camera app when the system recreates this screen.
        pendingRoomItemId = savedInstanceState?.getString(STATE_PENDING_ROOM_ITEM_ID)
        pendingAttachmentId = savedInstanceState?.getString(STATE_PENDING_ATTACHMENT_ID)

        // The footer adapter wraps the item list and receives the four room actions as callbacks,
        // so the buttons it renders drive the server calls below.
        roomItemsRecycler.adapter =
            RoomFooterAdapter(
                roomItemsAdapter,
                firstRunThrough,
                room.name,
                room.instructions,
                firstRunThrough,
                firstRunThrough,
                ::completeRoom,
                ::duplicateRoom,
                ::skipRoom,
                ::skipOrCompleteRoom
            )
        roomItemsRecycler.layoutManager = LinearLayoutManager(this)
        roomItemsRecycler.addItemDecoration(
            SimpleListDividerDecorator(
                ContextCompat.getDrawable(this, R.drawable.list_divider),
                true
            )
        )

        toolbar.title = room.name
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // The save-and-quit menu exists only during the first run through; in other modes leaving
        // goes through skipOrCompleteRoom instead.
        if (firstRunThrough) {
            toolbar.inflateMenu(R.menu.activity_move_in_report_room)
            toolbar.setOnMenuItemClickListener {
                when (it?.itemId) {
                    R.id.action_save_and_quit -> {
                        saveRoomThen { finish() }
                        true
                    }
                    else -> super.onOptionsItemSelected(it)
                }
            }
        }
    }

    override fun onBackPressed() {
        // In the first run, back saves the room and only steps to the previous room once the
        // server accepts it; a failed save keeps the user here.
        if (firstRunThrough) {
            saveRoomThen(this::goBackRoom)
        } else {
            skipOrCompleteRoom()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the saving dialog from outliving the window when the activity ends
        // mid-request.
        savingDialog.dismiss()
        // Deletes the local photo copies captured during this activity's lifetime, once the
        // uploads queued before on the same serial executor have read them.
        AsyncTask.execute { capturedPhotoFiles.forEach { it.delete() } }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so a capture started before recreation can still be matched to its item and file
        // in onActivityResult.
        outState.putString(STATE_PENDING_ROOM_ITEM_ID, pendingRoomItemId)
        outState.putString(STATE_PENDING_ATTACHMENT_ID, pendingAttachmentId)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty result array means the request ended without an answer, which is reported
            // as not granted.
            PERMISSION_REQUEST_CODE_CAMERA -> if (grantResults.isNotEmpty()) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_DENIED -> toast(R.string.move_in_report_room_permission_denied_camera)
                    // Retries the capture for the item that triggered the request; a fresh
                    // attachment id is made during that retry.
                    PackageManager.PERMISSION_GRANTED -> pendingRoomItemId?.let { requestCameraPhoto(it) }
                }
            } else {
                toast(R.string.move_in_report_room_permission_not_granted_camera)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> {
                // A cancelled capture is ignored; the pending ids stay set but nothing is added or
                // uploaded.
                if (resultCode == Activity.RESULT_OK) {
                    pendingRoomItemId?.let { pendingRoomItemId ->
                        pendingAttachmentId?.let { pendingAttachmentId ->
                            buildPhotoFile(this, pendingRoomItemId, pendingAttachmentId).let { file ->
                                capturedPhotoFiles.add(file)
                                // The same ids are passed in the same order to the adapter and the
                                // upload, so the shown attachment and the uploaded one share an
                                // id.
                                roomItemsAdapter.addAttachment(pendingRoomItemId, pendingAttachmentId, file)
                                PhotoUploadTask(this, moveInReportApi).execute(pendingRoomItemId, pendingAttachmentId)
                            }
                        }
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Finishes without a request only when the room is already skipped and no item has issue text
     * or a photo; for example, a skipped room where every item has empty text and no attachments
     * just closes. Any other case completes the room with the current item states and then closes.
     */
    private fun skipOrCompleteRoom() {
        roomItemsAdapter.roomItemStates.any {
            !it.issueText.isNullOrEmpty() || it.itemAttachments.isNotEmpty()
        }.let {
            when {
                room.isSkipped && !it -> finish()
                else -> {
                    savingDialog.show()
                    moveInReportApi.completeRoom(room.id, buildRoomItemsRequest()).enqueue(
                        ResponseCallback(createRoomResponseHandler { finish() }, createErrorHandler())
                    )
                }
            }
        }
    }

    /**
     * A skip sends no item data; in the first run it advances to the next room, otherwise it
     * closes.
     */
    private fun skipRoom() {
        savingDialog.show()
        moveInReportApi.skipRoom(room.id).enqueue(
            ResponseCallback(
                createRoomResponseHandler { if (firstRunThrough) openNextRoom() else finish() },
                createErrorHandler()
            )
        )
    }

    /**
     * Complete and duplicate both send the full item state and both advance to the next room, or
     * to the summary after the last one.
     */
    private fun completeRoom() {
        savingDialog.show()
        moveInReportApi.completeRoom(room.id, buildRoomItemsRequest()).enqueue(
            ResponseCallback(
                createRoomResponseHandler(this::openNextRoom),
                createErrorHandler()
            )
        )
    }

    private fun duplicateRoom() {
        savingDialog.show()
        moveInReportApi.duplicateRoom(room.id, buildRoomItemsRequest()).enqueue(
            ResponseCallback(
                createRoomResponseHandler(this::openNextRoom),
                createErrorHandler()
            )
        )
    }

    /**
     * One request item per adapter state, carrying the item id, issue text and attachment list as
     * currently edited.
     */
    private fun buildRoomItemsRequest(): MoveInReportApi.RoomsRequest {
        return roomItemsAdapter.roomItemStates.map {
            MoveInReportApi.RoomRequestItem(it.id, it.issueText, it.itemAttachments)
        }.let {
            MoveInReportApi.RoomsRequest(it)
        }
    }

    /**
     * Matches by id against the current report; returns -1 when the room is gone.
     */
    private fun indexOfCurrentRoom(): Int {
        moveInReport.rooms.forEachIndexed { index, element ->
            if (element.id == room.id) return index
        }
        return -1
    }

    private fun openNextRoom() {
        // With the room at index 2 of 3 the lookup at 3 yields null and the summary opens; with
        // index -1 the lookup at 0 reopens the first room.
        moveInReport.rooms.getOrNull(indexOfCurrentRoom() + 1)?.let {
            startActivity(createRoomIntent(this@MoveInReportRoomActivity, it.id, firstRunThrough))
        } ?: run {
            startActivity(MoveInReportSummaryActivity.newIntent(this@MoveInReportRoomActivity))
        }
        finish()
    }

    private fun goBackRoom() {
        // From the first room the lookup at -1 yields null, so back simply closes without starting
        // another room.
        moveInReport.rooms.getOrNull(indexOfCurrentRoom() - 1)?.let {
            startActivity(createRoomIntent(this@MoveInReportRoomActivity, it.id, firstRunThrough))
        }
        finish()
    }

    /**
     * Shared by the save-and-quit menu and first-run back, which differ only in what runs after a
     * successful save.
     */
    private fun saveRoomThen(onSuccess: () -> Unit) {
        savingDialog.show()
        moveInReportApi.saveRoom(room.id, buildRoomItemsRequest()).enqueue(
            ResponseCallback(createRoomResponseHandler(onSuccess), createErrorHandler())
        )
    }

    /**
     * Builds the success side of a ResponseCallback; a null or non-2xx response shows the error
     * toast and skips onSuccess.
     */
    private fun createRoomResponseHandler(onSuccess: () -> Unit): (r: Response<MoveInReportApi.RoomResponse>?) -> Unit {
        return { r ->
            savingDialog.dismiss()
            when {
                r?.isSuccessful == true -> {
                    // The response's report becomes the app-wide one before onSuccess runs, so
                    // navigation inside onSuccess reads the updated rooms.
                    Application.getInstance().moveInReport = r.body()?.moveInReport
                    onSuccess()
                }
                else -> toast(R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Handles transport failures; the dialog is hidden and the user stays on the room to retry.
     */
    private fun createErrorHandler(): (Throwable) -> Unit {
        return {
            savingDialog.hide()
            toast(R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG)
        }
    }

    private fun requestCameraPhoto(roomItemId: String) {
        pendingRoomItemId = roomItemId
        if (ContextCompat.checkSelfPermission(this@MoveInReportRoomActivity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {

            // A random UUID makes each capture's file name distinct, so a new photo never lands on
            // an earlier one for the same item.
            val attachmentId = UUID.randomUUID().toString().also { pendingAttachmentId = it }
            // The content URI exposes the private file to the camera app; the authority has to
            // match a FileProvider configured for it, or getUriForFile throws.
            FileProvider.getUriForFile(this@MoveInReportRoomActivity,
                "com.garberen.onelakeplace.fileprovider",
                buildPhotoFile(this, roomItemId, attachmentId)
            ).let { photoURI ->
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                    takePictureIntent.resolveActivity(packageManager)?.also {
                        // The camera writes the full image to the given URI, which is why
                        // onActivityResult reads the file rather than the result intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        // The flags let the camera app write to, and read, this one URI without
                        // any storage permission.
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                    }
                }
            }
        } else {
            // The outcome arrives in onRequestPermissionsResult under
            // PERMISSION_REQUEST_CODE_CAMERA.
            ActivityCompat.requestPermissions(this@MoveInReportRoomActivity, arrayOf(Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CODE_CAMERA)
        }
    }

    /**
     * Confirmation only; the positive button starts the server delete, and cancel does nothing.
     */
    private fun askAboutPhotoDeletion(roomItemId: String, attachmentId: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.move_in_report_dialog_delete_title)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.move_in_report_dialog_delete) { _, _ -> deletePhoto(roomItemId, attachmentId) }
            .show()
    }

    /**
     * The local list changes only after the server confirms, so a failed delete leaves the
     * attachment visible.
     */
    private fun deletePhoto(roomItemId: String, attachmentId: String) {
        moveInReportApi.deleteRoomPhoto(roomItemId, attachmentId)
            .apply {
                // Reuses the room handler, so a success also replaces the app-wide report before
                // the attachment is removed from the adapter.
                val handleRoomResponse = createRoomResponseHandler {
                    roomItemsAdapter.removeAttachment(roomItemId, attachmentId)
                    toast(R.string.move_in_report_photo_delete_success)
                }

                enqueue(object : Callback<MoveInReportApi.RoomResponse> {
                    override fun onResponse(
                        call: Call<MoveInReportApi.RoomResponse>?,
                        response: Response<MoveInReportApi.RoomResponse>
                    ) {
                        handleRoomResponse(response)
                    }

                    // A transport failure gets its own delete-specific message.
                    override fun onFailure(call: Call<MoveInReportApi.RoomResponse>?, t: Throwable) {
                        toast(R.string.move_in_report_photo_delete_failure)
                    }
                })
            }
    }

    /**
     * Static nested class that holds only the application context and the API, so a running upload
     * does not keep the activity alive.
     */
    class PhotoUploadTask(context: Context, private val moveInReportApi: MoveInReportApi) : AsyncTask<String, Void, Unit>() {

        /**
         * The application context lives as long as the process, so keeping it in the task is what
         * the suppression acknowledges.
         */
        @SuppressLint("StaticFieldLeak")
        val appContext: Context = context.applicationContext

        /**
         * Runs on the serial executor thread, which orders it against the file deletion queued in
         * onDestroy.
         */
        override fun doInBackground(vararg params: String?) {
            uploadPhoto(*params)
        }

        protected fun uploadPhoto(vararg params: String?) {
            // The params must arrive in the order roomItemId, attachmentId, matching the execute call
            // in onActivityResult.
            val roomItemId = params[0] as String
            val attachmentId = params[1] as String

            // Resize first
            buildPhotoFile(appContext, roomItemId, attachmentId).let { file ->
                val options = BitmapFactory.Options()
                // A sample size of 2 halves each side; a 4000 by 3000 capture decodes to 2000 by
                // 1500, about a quarter of the pixels.
                options.inSampleSize = 2
                // The stream is closed by use before the same file is reopened for writing.
                val bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }
                // Overwrites the captured file in place with the re-encoded JPEG at quality 75, so
                // the upload reads the smaller version.
                FileOutputStream(file).let {
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 75, it)
                    bitmap?.recycle()
                    it.close()
                }

                // The file is sent as raw bytes under the ids the server uses to attach it to the
                // item.
                RequestBody.create(MediaType.parse("application/octet-stream"), file).let {
                    // The call runs synchronously because this is already a background thread; a
                    // network IOException becomes a null response and counts as failure.
                    val r = try {
                        moveInReportApi.uploadRoomPhoto(roomItemId, attachmentId, it).execute()
                    } catch (e: IOException) {
                        null
                    }

                    // Toasts are posted to the main looper since this thread has none; any non-2xx
                    // response also counts as failure.
                    Handler(Looper.getMainLooper()).post {
                        when (r?.isSuccessful == true) {
                            true -> Toast.makeText(appContext, R.string.move_in_report_room_photo_upload_success, Toast.LENGTH_LONG).show()
                            false -> Toast.makeText(appContext, R.string.move_in_report_room_photo_upload_failure, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    companion object MoveInReportRoomLauncher {
        /**
         * The two request codes keep the camera result and the permission result apart in their
         * callbacks.
         */
        private const val REQUEST_TAKE_PHOTO = 100
        private const val PERMISSION_REQUEST_CODE_CAMERA = 1000
        private const val EXTRA_ROOM_ID = "com.garberen.android.extras.room_id"
        private const val EXTRA_FIRST_RUN_THROUGH = "com.garberen.android.extras.first_run_through"
        private const val STATE_PENDING_ROOM_ITEM_ID = "pending_room_id"
        private const val STATE_PENDING_ATTACHMENT_ID = "pending_attachment_id"

        fun createFirstRoomIntent(context: Context): Intent {
            // Starts the first run through at the report's first room; throws when no report is
            // loaded or it has no rooms.
            return Application.getInstance().moveInReport?.rooms?.firstOrNull()?.let {
                createRoomIntent(context, it.id, firstRunThrough = true)
            } ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity")
        }

        fun createRoomIntent(
            context: Context,
            roomId: String,
            firstRunThrough: Boolean
        ): Intent {
            // Every room screen is opened through this, so the extra keys here are the ones the
            // lazy fields read.
            return Intent(context, MoveInReportRoomActivity::class.java).apply {
                putExtra(EXTRA_ROOM_ID, roomId)
                putExtra(
                    EXTRA_FIRST_RUN_THROUGH,
                    firstRunThrough
                )
            }
        }

        private fun buildPhotoFile(
            context: Context,
            roomItemId: String,
            attachmentId: String
        ): File {
            // The path is built only from the two ids, so any caller holding them reaches the same
            // file. For example, room item "r1" and attachment "a9" give move_in_report/PHOTO_r1_a9.jpg
            // under filesDir. The directory is created on demand.
            return File(
                File(context.filesDir, "move_in_report"),
                "PHOTO_${roomItemId}_${attachmentId}.jpg"
            ).apply { parentFile.mkdirs() }
        }
    }
}
