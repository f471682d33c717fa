package com.garberen.android.model

import java.io.Serializable

/**
 * A tile of the building's "Explore" list: a page of its own (type and content) or a list of items.
 * Type "event_calendar" opens the event calendar whose id is the content; type "airbnb" opens the
 * Airbnb calendar, or the page at the content when that is a URL.
 */
data class BuildingTile(
    val title: String = "",
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val type: String = "",
    val content: String = "",
    val items: List<TileItem> = emptyList()
) : Serializable

/** One page of a tile: "html" content, or a "web"/"lyft" URL. */
data class TileItem(
    val title: String = "",
    val subtitle: String? = null,
    val type: String = "",
    val content: String = ""
) : Serializable
