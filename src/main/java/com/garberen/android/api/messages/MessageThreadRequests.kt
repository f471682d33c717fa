package com.garberen.android.api.messages

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MessageThread
import org.json.JSONObject

/** The user's threads: `message_threads` in the answer. */
class MessageThreadsRequest(listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val path = "message_threads"
}

/** One thread, its messages included: `message_thread` in the answer. The server counts it read. */
class MessageThreadRequest(threadId: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val path = "message_threads/$threadId"
}

/** Marks the thread read by the user. */
class MarkThreadReadRequest(threadId: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    /**
     * No body() here, so ApiRequest sends an empty one, as OkHttp requires for POST.
     */
    override val path = "message_threads/$threadId/read"
}

/** Removes the thread from the user's inbox. */
class DeleteThreadRequest(threadId: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "DELETE"
    /**
     * Without body(), this DELETE also goes out with an empty body.
     */
    override val path = "message_threads/$threadId"
}

/** Adds the user's message to a started thread: the new `message` in the answer. */
class SendReplyRequest(thread: MessageThread, private val text: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "message_threads/${thread.id}/messages"
    override fun body(): JSONObject = JSONObject().put("body", text)
}

/** Starts a thread with the management, about the lease renewal offer when one is given: `message_thread` in the answer. */
class NewMessageThreadRequest(
    private val subject: String,
    private val text: String,
    private val leaseRenewalOfferId: String?,
    listener: ApiRequest.ResponseListener
) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "message_threads"
    /**
     * put with a null value leaves the key out, so with no offer id only subject and body are
     * sent, e.g. {"subject":"Hi","body":"Thanks"}.
     */
    override fun body(): JSONObject =
        JSONObject().put("subject", subject).put("body", text).put("lease_renewal_offer_id", leaseRenewalOfferId)
}

/** Where local changes to the user's threads are applied, such as the unread count dropping once one is read. */
object MessageThreadStore {
    /**
     * The action runs at once, on the caller's thread; threadId is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun update(threadId: String, action: () -> Unit) = action()
}
