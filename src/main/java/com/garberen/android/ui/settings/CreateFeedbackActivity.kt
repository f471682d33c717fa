/*
 * Sends the text in the feedback field as a POST to "feedback" when submit is tapped. On success
 * it toasts and closes. The feedback field is also the view given to the request's callback, and
 * the screen stays open unless the request succeeds.
 */
package com.garberen.android.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.toast
import com.garberen.android.util.trimmedInput
import com.garberen.onelakeplace.R
import org.json.JSONObject

/** Sends the user's feedback to the management and closes. */
class CreateFeedbackActivity : BrandedActivity() {
    override val screenName = "Create Feedback"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_feedback)
        val feedback = findViewById<EditText>(R.id.feedback)
        findViewById<View>(R.id.action_submit).setOnClickListener {
            object : ApiRequest(object : RequestCallback(feedback) {
                override fun onSuccess(jsonResult: JSONObject) {
                    toast(R.string.feedback_sent)
                    finish()
                }
            }) {
                override val method = "POST"
                override val path = "feedback"
                // The body is built at send time, so it holds the field as it was when tapped,
                // with leading and trailing blanks trimmed.
                override fun body() = JSONObject().put("feedback", feedback.trimmedInput())
            }.send()
        }
    }
}
