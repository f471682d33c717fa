/*
 * A building tile as the subject of a message thread.
 */
package com.garberen.android.model.messagable

data class BuildingTileMessagable(
    val title: String? = null,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    override val type: String = "BuildingTile"
) : Messagable
