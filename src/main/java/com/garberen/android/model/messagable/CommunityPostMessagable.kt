package com.garberen.android.model.messagable

import com.garberen.android.util.GsonProvider
import org.json.JSONObject

/**
 * A bulletin post, as the user sees it: [createdAt] is shown as given, and [conversation] is the
 * id of the user's thread about the post, null while there is none.
 */
data class CommunityPostMessagable(
    val id: String = "",
    val fromName: String? = null,
    val avatarUrl: String? = null,
    val subject: String? = null,
    val description: String? = null,
    val createdAt: String? = null,
    val hasImage: Boolean = false,
    val imageUrl: String? = null,
    val isOwnPost: Boolean = false,
    val conversation: String? = null,
    override val type: String = "CommunityPost"
) : Messagable {
    /**
     * getJSONArray throws JSONException when community_posts is missing, while an empty array
     * gives an empty list. The array goes back to text for Gson to parse.
     */
    companion object {
        /** The posts of a `community_posts` answer. */
        fun fromJson(json: JSONObject): List<CommunityPostMessagable> =
            GsonProvider.gson.fromJson(json.getJSONArray("community_posts").toString(), Array<CommunityPostMessagable>::class.java).toList()
    }
}
