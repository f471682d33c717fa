package com.garberen.android.model

import java.io.Serializable

/**
 * A maintenance request: what the resident submits (the photo as base64 JPEG, "" for none; the
 * availability only when entry is not allowed), and the same record as `users/current` lists it,
 * with its id and, once staff answer, its message thread.
 */
data class MaintenanceRequest(
    val summary: String = "",
    val photo: String = "",
    val residentRequired: Boolean = false,
    val availability: String = "",
    val pickListItemIds: List<String> = emptyList(),
    val id: String? = null,
    val messageId: String? = null
) : Serializable
