/*
 * Lets the user choose an image from the camera or the gallery and hands it back to the caller as
 * an activity result. onCreate shows PickImageSourceSheet, and its callbacks start either
 * launchCamera or launchGallery. The camera path writes into a private temp file shared through a
 * FileProvider. The gallery path asks any picker for an image Uri. onActivityResult puts either
 * the File or the Uri into the result Intent and finishes. Callers then pass that Intent to
 * getBitmapFromResults to decode it off the main thread. photoFile is the one piece of shared
 * state, and it is saved across recreation.
 */
package com.garberen.android.ui.sharedcomponents

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.util.BitmapEncoder
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.PackageUtils
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class ImageSourceActivity : BrandedActivity() {
    override val screenName = ""
    override fun shouldTrackScreen() = false

    /**
     * Target file for the camera capture, set by launchCamera; onActivityResult checks it, so it
     * must survive recreation through onSaveInstanceState and onCreate.
     */
    private var photoFile: File? = null


    /**
     * Removes the exit transition, matching the FLAG_ACTIVITY_NO_ANIMATION set in newIntent.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Without CAMERA permission it only requests it and returns; a grant makes
     * onRequestPermissionsResult call this method again, which then passes the check.
     */
    private fun launchCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                PERMISSIONS_REQUEST_CODE
            )
            return
        }

        // A failed file creation is logged and becomes null, which the branch below reports with a
        // toast before finishing.
        photoFile = try {
            createImageFile()
        } catch (ex: IOException) {
            Timber.e(ex)
            null
        }

        if (photoFile == null) {
            toast(R.string.error_launching_camera)
            finish()

        } else {
            // getUriForFile throws IllegalArgumentException if the authority or the file's
            // directory is not configured for that provider.
            val uri = FileProvider.getUriForFile(
                this,
                "com.garberen.onelakeplace.fileprovider",
                photoFile!!
            )

            // EXTRA_OUTPUT makes the camera app write the full-size image into photoFile instead
            // of returning it in the result Intent.
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)

            // A null resolveActivity means no installed app handles image capture.
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(takePictureIntent, INTENT_TAKE_PHOTO)

            } else {
                toast(R.string.error_no_camera_to_open)
                finish()
            }
        }
    }

    /**
     * The name is JPEG_, a yyyyMMdd_HHmmss stamp, an underscore, a random part added by
     * createTempFile, then .jpg, under filesDir/photos; a failed mkdirs surfaces as the
     * IOException from createTempFile.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = File(filesDir, "photos")
        storageDir.mkdirs()
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    private fun launchGallery() {
        val getIntent = Intent()
            .setType("image/*")
            .setAction(Intent.ACTION_GET_CONTENT)

        startActivityForResult(getIntent, INTENT_PICK_GALLERY)
    }

    /**
     * A result is set only on RESULT_OK, so a cancelled camera or picker keeps the default
     * RESULT_CANCELED; finish runs for every request code.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, results: Intent?) {
        when(requestCode) {
            INTENT_TAKE_PHOTO -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A zero-length file means the camera reported success but wrote nothing, so
                    // it counts as a cancel.
                    if (photoFile != null && photoFile!!.length() > 0) {
                        val result = Intent().putExtra(RESULT_DATA_FILE, photoFile)
                        setResult(Activity.RESULT_OK, result)
                    } else {
                        setResult(Activity.RESULT_CANCELED)
                    }
                }
            }

            INTENT_PICK_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    val result = results?.data
                    if (result != null) {
                        val resultData = Intent().putExtra(RESULT_DATA_URI, result)
                        setResult(Activity.RESULT_OK, resultData)
                    } else {
                        setResult(Activity.RESULT_CANCELED)
                    }
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, results)
        }

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            photoFile = savedInstanceState.getSerializable(STATE_KEY_PHOTO_FILE) as? File
        }

        // A restored photoFile means a capture is already under way, so the sheet is not shown
        // again and the coming onActivityResult finishes the activity.
        if (photoFile != null) {
            return
        }

        val pickSource = PickImageSourceSheet.newInstance()
        pickSource.show(supportFragmentManager, "PICK_IMAGE")
        pickSource.setSelectionCallbacks (
            onCameraSelected = ::launchCamera,
            onGallerySelected = ::launchGallery
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers empty arrays and finishes like a cancel.
        if (requestCode != PERMISSIONS_REQUEST_CODE || grantResults.isEmpty()) {
            finish()
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        } else {
            // The only request made uses CAMERA alone, so index 0 is that permission.
            val deniedPermission = permissions[0]

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // With no rationale to show after a denial, the dialog offers the app settings
                // screen; otherwise it only says the camera is needed, and both dialogs finish on
                // dismiss.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission)) {
                    MaterialDialog(this).show {
                        title(R.string.dialog_permission_denied)
                        message(R.string.dialog_permission_open_settings_to_grant)
                        positiveButton(R.string.open_settings) {
                            startActivity(PackageUtils.createAppSettingsIntent(this@ImageSourceActivity))
                        }
                        negativeButton(R.string.cancel)

                        setOnDismissListener { finish() }
                    }

                } else {
                    MaterialDialog(this).show {
                        title(R.string.dialog_permission_denied)
                        message(R.string.dialog_permission_camera_required)
                        positiveButton(R.string.ok)

                        setOnDismissListener { finish() }
                    }
                }

            } else {
                launchCamera()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(STATE_KEY_PHOTO_FILE, photoFile)
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, ImageSourceActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }

        /**
         * Returns null when the Intent has no extras or holds neither result key; a file whose
         * deserialized value is not a File also yields null.
         */
        @SuppressLint("ParcelClassLoader")
        suspend fun getBitmapFromResults(context: Context, results: Intent?): Bitmap? {
            val bundle = results?.extras ?: return null

            if (bundle.containsKey(RESULT_DATA_FILE)) {
                return withContext(Dispatchers.IO) {
                    (bundle.getSerializable(RESULT_DATA_FILE) as? File)?.let { file ->
                        BitmapEncoder.prepareImageFile(file)
                        // The bitmap is decoded sampled against a 1000 by 1000 bound, and the temp
                        // photo is deleted afterwards so it does not stay in filesDir.
                        val bitmap = BitmapEncoder.decodeSampledBitmap(file, 1000, 1000)
                        file.delete()
                        bitmap
                    }
                }

            } else if (bundle.containsKey(RESULT_DATA_URI)) {
                // The Uri stream is decoded at full resolution, and a null stream from the
                // resolver gives a null bitmap.
                return withContext(Dispatchers.Default) {
                    (bundle.getParcelable(RESULT_DATA_URI) as? Uri)?.let { uri ->
                        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                }

            } else {
                return null
            }
        }
    }
}

/**
 * Distinct request codes let onActivityResult tell the camera and gallery results apart.
 */
private const val INTENT_TAKE_PHOTO = 920
private const val INTENT_PICK_GALLERY = 921

private const val RESULT_DATA_FILE = "RESULT_DATA_FILE"
private const val RESULT_DATA_URI = "RESULT_DATA_URI"

private const val STATE_KEY_PHOTO_FILE = "STATE_KEY_PHOTO_FILE"

private const val PERMISSIONS_REQUEST_CODE = 279
