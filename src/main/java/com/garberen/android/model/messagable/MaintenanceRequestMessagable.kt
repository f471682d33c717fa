package com.garberen.android.model.messagable

import com.garberen.android.model.MaintenanceRequest

/** A maintenance request a thread is about; [status] is "new", "open" or "closed". */
data class MaintenanceRequestMessagable(
    val status: String = "",
    val summary: String? = null,
    val category: String? = null,
    val imageUrl: String? = null,
    val residentRequired: Boolean = false,
    val availability: String? = null,
    val request: MaintenanceRequest = MaintenanceRequest(),
    override val type: String = "MaintenanceRequest"
) : Messagable {
    /**
     * category and imageUrl stay null because the request has no category and its photo is base64,
     * not a URL.
     */
    companion object {
        /** The header of a thread not yet started on the request: nobody has answered it, so it is new. */
        fun forRequest(request: MaintenanceRequest) = MaintenanceRequestMessagable(
            "new", request.summary, null, null, request.residentRequired, request.availability, request
        )
    }
}
