package com.garberen.android.api.requests

import com.garberen.android.api.ApiRequest
import org.json.JSONObject

/** The last answer of each posts list, by path; a change to the posts empties it. */
internal val postsCache = HashMap<String, JSONObject>()

/** Loads a list of community posts, or answers from the copy kept from the last load unless [forceRefresh]. */
open class CachedPostsRequest(final override val path: String, private val listener: ApiRequest.ResponseListener) :
    ApiRequest(object : ApiRequest.ResponseListener by listener {
        // Only successes are kept; failures reach the wrapped listener unchanged through
        // delegation.
        override fun onSuccess(jsonResult: JSONObject) {
            postsCache[path] = jsonResult
            listener.onSuccess(jsonResult)
        }
    }) {
    var forceRefresh = false

    fun execute() {
        // Kept answers are keyed by path, so "community_posts" and "community_posts?mine=true"
        // stay apart.
        val kept = postsCache[path]
        // A kept answer is delivered at once on the caller's thread, while a sent one arrives
        // later through the main looper.
        if (kept != null && !forceRefresh) listener.onSuccess(kept) else send()
    }
}

/** The user's own posts. */
class BasicApiRequest(listener: ApiRequest.ResponseListener) : CachedPostsRequest("community_posts?mine=true", listener) {
    fun refresh() {
        // Never reset, so every later execute() on this object goes to the server.
        forceRefresh = true
    }
}

/** All the building's posts. */
class ApiRequestWithRefresh(listener: ApiRequest.ResponseListener) : CachedPostsRequest("community_posts", listener)

/** Takes the user's own post off the bulletin. */
class DeleteBulletinRequest(postId: String, listener: ApiRequest.ResponseListener) : ApiRequest(listener) {
    override val method = "DELETE"
    override val path = "community_posts/$postId"

    init {
        postsCache.clear()
    }
}
