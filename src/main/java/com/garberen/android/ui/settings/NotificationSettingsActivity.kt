/*
 * Reads the push setting with a GET and shows it in the switch. It then sends a PUT with the new
 * value on every toggle. Both calls go through request, which builds an ApiRequest for
 * notification_settings and hands a successful JSON result to the given lambda.
 */
package com.garberen.android.ui.settings

import android.os.Bundle
import android.widget.CompoundButton
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.util.BrandedActivity
import com.garberen.onelakeplace.R
import org.json.JSONObject

/** Shows whether the user gets push notifications and saves each change of the switch. */
class NotificationSettingsActivity : BrandedActivity() {
    override val screenName = "Notification Settings"

    private val pushSwitch by lazy { findViewById<CompoundButton>(R.id.push_switch) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        // The switch takes changes only once the saved choice is shown.
        request("GET", null) {
            // optBoolean gives false when the response has no "push" key, so the switch then shows
            // off.
            pushSwitch.isChecked = it.optBoolean("push")
            // The PUT's result is ignored; if it fails, the switch keeps the position the user
            // gave it.
            pushSwitch.setOnCheckedChangeListener { _, checked -> request("PUT", checked) {} }
        }
    }

    private fun request(httpMethod: String, push: Boolean?, onSuccess: (JSONObject) -> Unit) {
        object : ApiRequest(object : RequestCallback(findViewById(R.id.switch_layout)) {
            override fun onSuccess(jsonResult: JSONObject) = onSuccess(jsonResult)
        }) {
            override val method = httpMethod
            override val path = "notification_settings"
            // A GET passes null and so sends no body; a PUT sends {"push": checked}.
            override fun body() = push?.let { JSONObject().put("push", it) }
        }.send()
    }
}
