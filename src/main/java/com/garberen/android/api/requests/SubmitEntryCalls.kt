/*
 * Posts a visitor or an authorized entrant as JSON. Each body is the request model serialised by
 * the app's Gson and parsed back into a JSONObject, so the field names follow that Gson's naming
 * rules and annotations.
 */
package com.garberen.android.api.requests

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.AuthorizedEntrantRequest
import com.garberen.android.model.VisitorRequest
import com.garberen.android.util.GsonProvider
import org.json.JSONObject

/** Announces a visitor. */
class SubmitVisitorCall(private val request: VisitorRequest, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "visitors"
    /**
     * body() runs during send(), not at construction, so changes to the request made before
     * sending still reach the body.
     */
    override fun body() = JSONObject(GsonProvider.gson.toJson(request))
}

/** Registers an authorized entrant; the backend refuses one whose terms were not accepted. */
class SubmitAuthorizedEntrantCall(private val request: AuthorizedEntrantRequest, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "POST"
    override val path = "authorized_entrants"
    override fun body() = JSONObject(GsonProvider.gson.toJson(request))
}
