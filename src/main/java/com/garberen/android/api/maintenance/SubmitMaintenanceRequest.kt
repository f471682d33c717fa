package com.garberen.android.api.maintenance

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.util.GsonProvider
import org.json.JSONObject

/** Sends a new maintenance request, its photo and pick-list choices included. */
class SubmitMaintenanceRequest(private val request: MaintenanceRequest, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "maintenance_requests"
    /**
     * The keys sent are whatever the app's Gson writes for the model; the result is read back into
     * a JSONObject for ApiRequest.
     */
    override fun body() = JSONObject(GsonProvider.gson.toJson(request))
}
