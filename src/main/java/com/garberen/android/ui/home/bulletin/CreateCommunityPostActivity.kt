package com.garberen.android.ui.home.bulletin

import android.content.Context
import android.content.Intent
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.community.CreateCommunityPostRequest
import com.garberen.android.ui.messages.NewMessageActivity

/** A new bulletin post: the new-message screen, whose subject and body become the post's subject and description. */
class CreateCommunityPostActivity : NewMessageActivity() {

    override val screenName = "Create Community Post"

    /**
     * The subject and body are sent as a community post instead of a message; the callback gets
     * the result.
     */
    override fun post(subject: String, body: String, callback: RequestCallback) = CreateCommunityPostRequest(subject, body, callback)

    companion object {
        fun newIntent(context: Context) = Intent(context, CreateCommunityPostActivity::class.java)
    }
}
