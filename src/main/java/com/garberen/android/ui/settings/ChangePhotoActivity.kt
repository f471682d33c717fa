/*
 * Lets the user pick a new avatar or remove the current one. Picking goes through
 * ImageSourceActivity for a result, and the bitmap it returns is encoded to base64 JPEG and handed
 * to sendAvatar. Removal calls sendAvatar with null. sendAvatar chains two requests: the avatar
 * change, then a fetch of the current user, whose JSON is saved before the screen returns OK and
 * closes.
 */
package com.garberen.android.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.ui.sharedcomponents.ImageSourceActivity
import com.garberen.android.util.BitmapEncoder
import com.garberen.android.util.BrandedActivity
import com.garberen.onelakeplace.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Changes the user's avatar: a photo picked through ImageSourceActivity is uploaded, or the current
 * one removed, and returns OK.
 */
class ChangePhotoActivity : BrandedActivity() {
    override val screenName = "Change Photo"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_photo)
        findViewById<View>(R.id.pick_photo_button).setOnClickListener {
            startActivityForResult(ImageSourceActivity.newIntent(this), REQUEST_PICK_PHOTO)
        }
        findViewById<View>(R.id.remove_photo_button).setOnClickListener { sendAvatar(null) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            MainScope().launch {
                // When no bitmap comes back, nothing is sent and the screen stays open.
                ImageSourceActivity.getBitmapFromResults(this@ChangePhotoActivity, data)?.let { sendAvatar(BitmapEncoder.encode(it)) }
            }
        }
    }

    /**
     * Uploads the base64 JPEG as the avatar, or removes the avatar when it is null; then reads the
     * user again so settings shows the change.
     */
    private fun sendAvatar(avatar: String?) {
        val root = findViewById<View>(R.id.change_photo_linear_layout)
        object : ApiRequest(object : RequestCallback(root) {
            // The user is fetched only from the first request's success, so the saved user already
            // reflects the accepted change. If either request fails, the screen stays open without
            // a result.
            override fun onSuccess(jsonResult: JSONObject) = object : ApiRequest(object : RequestCallback(root) {
                override fun onSuccess(jsonResult: JSONObject) {
                    Application.getInstance().saveFromJson(jsonResult)
                    setResult(RESULT_OK)
                    finish()
                }
            }) {
                override val path = "users/current"
            }.send()
        }) {
            // Null selects removal: DELETE with no body. Otherwise it is a PUT whose body is
            // {"avatar": <base64>}.
            override val method = if (avatar == null) "DELETE" else "PUT"
            override val path = "users/current/avatar"
            override fun body() = avatar?.let { JSONObject().put("avatar", it) }
        }.send()
    }

    private companion object {
        const val REQUEST_PICK_PHOTO = 1
    }
}
