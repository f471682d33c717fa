package com.garberen.android.api.maintenance

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MaintenanceRequest
import org.json.JSONObject

/** The first message about a maintenance request, which starts its thread: `message_thread` in the answer. */
class MaintenanceMessageRequest(request: MaintenanceRequest, private val text: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "maintenance_requests/${request.id}/messages"
    /**
     * Same {"body": text} shape as SendReplyRequest, but addressed by the maintenance request's id
     * rather than a thread's.
     */
    override fun body(): JSONObject = JSONObject().put("body", text)
}
