package com.garberen.android.ui.messages

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.os.Bundle
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.messages.NewMessageThreadRequest
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.trimmedInput
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_new_message.*
import org.json.JSONObject

/**
 * A new message to the management: a subject and a body, about a lease renewal offer when started
 * with one. "Post" sends it, which starts a thread, and closes the screen; the server's refusal
 * (such as an empty field) shows in a snackbar.
 */
open class NewMessageActivity : BrandedActivity() {

    override val screenName = "New Message"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_message)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_post, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_post) return super.onOptionsItemSelected(item)
        post(newMessageSubjectInput.trimmedInput(), newMessageBodyInput.trimmedInput(), object : RequestCallback(newMessageBodyInput) {
            override fun onSuccess(jsonResult: JSONObject) = finish()
        }).send()
        return true
    }

    /** The request that sends what was written. */
    protected open fun post(subject: String, body: String, callback: RequestCallback): ApiRequest =
        NewMessageThreadRequest(subject, body, intent.getStringExtra(EXTRA_LEASE_RENEWAL_OFFER_ID), callback)

    companion object {
        private const val EXTRA_LEASE_RENEWAL_OFFER_ID = "md.extras.lease_renewal_offer_id"

        fun createIntent(context: Context, leaseRenewalOfferId: String? = null): Intent =
            Intent(context, NewMessageActivity::class.java).putExtra(EXTRA_LEASE_RENEWAL_OFFER_ID, leaseRenewalOfferId)
    }
}
