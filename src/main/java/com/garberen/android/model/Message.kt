package com.garberen.android.model

import org.json.JSONObject
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import java.io.Serializable
import java.util.Date

/** One message of a thread: its HTML body, when it was sent and whether the user sent it. */
class Message(json: JSONObject) : Serializable {
    /**
     * body and created_at are required: getString throws JSONException when either is missing. A
     * missing is_from_me reads as false.
     */
    val body: String = json.getString("body")
    /**
     * A malformed time throws rather than giving null.
     */
    val createdAt = parseTime(json.getString("created_at"))
    val isFromMe = json.optBoolean("is_from_me")
}

/** An ISO-8601 instant such as "2024-05-01T10:00:00Z", as the backend writes times. */
internal fun parseTime(time: String): Date = DateTimeUtils.toDate(Instant.parse(time))
