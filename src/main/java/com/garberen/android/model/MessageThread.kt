package com.garberen.android.model

import com.garberen.android.model.messagable.CommunityPostMessagable
import com.garberen.android.model.messagable.Messagable
import com.garberen.android.util.optStringOrNull
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/**
 * A conversation about a messagable (a post, a maintenance request...), as `message_threads` gives
 * it. One built from a messagable alone is not started yet: it has no id and no messages, and its
 * first message creates it on the server; but one built from a post with a conversation is that
 * conversation, by its id.
 */
class MessageThread private constructor(val messagable: Messagable?, json: JSONObject?) : Serializable {
    constructor(messagable: Messagable?) : this(messagable, null)
    constructor(json: JSONObject) : this(Messagable.fromJson(json.optJSONObject("messagable")), json)

    /**
     * From JSON the id is required, and getString throws without it. Without JSON it is the post's
     * conversation, or null for a thread not started.
     */
    val id: String? = json?.getString("id") ?: (messagable as? CommunityPostMessagable)?.conversation
    var subject: String? = json?.optStringOrNull("subject")
    /**
     * Without JSON, isRead and canReply default to true, createdAt to now and messageCount to 0.
     */
    var isRead = json?.optBoolean("is_read") ?: true
    val messages = json?.optJSONArray("messages")?.let { list -> (0 until list.length()).map { Message(list.getJSONObject(it)) } }.orEmpty()
    val canReply = json?.optBoolean("can_reply") ?: true
    /**
     * Without JSON the type comes from the messagable itself, e.g. "CommunityPost"; with no
     * messagable either, it is null.
     */
    val messagableType: String? = if (json == null) messagable?.type else json.optStringOrNull("messagable_type")
    val createdAt: Date = json?.let { parseTime(it.getString("created_at")) } ?: Date()
    val latestMessage = json?.optStringOrNull("latest_message")
    val avatarUrl = json?.optStringOrNull("avatar_url")
    val messageCount = json?.optInt("message_count") ?: 0
    var isModal = false
    var isCommunityPost = false
}
