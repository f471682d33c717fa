package com.garberen.android.api.community

import com.garberen.android.api.ApiRequest
import com.garberen.android.api.requests.postsCache
import com.garberen.android.model.messagable.CommunityPostMessagable
import org.json.JSONObject

/** A message to a post's author, added to the user's thread about the post or starting it: `message_thread` in the answer. */
class CommunityPostMessageRequest(post: CommunityPostMessagable, private val text: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "community_posts/${post.id}/messages"
    override fun body(): JSONObject = JSONObject().put("body", text)

    /**
     * Emptied when the request is built, not when it succeeds, so the lists reload from the server
     * even if this send fails.
     */
    init {
        postsCache.clear()
    }
}

/** Puts a post on the bulletin. */
class CreateCommunityPostRequest(private val subject: String, private val description: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "community_posts"
    override fun body(): JSONObject = JSONObject().put("subject", subject).put("description", description)

    /**
     * As with messages, building this request drops every kept posts list.
     */
    init {
        postsCache.clear()
    }
}
