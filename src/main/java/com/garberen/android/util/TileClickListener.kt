package com.garberen.android.util

import android.content.Context
import android.view.View
import com.garberen.android.model.BuildingTile
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemsActivity

/** Opens a building tile: the list of its items when it has any, else its own page. */
class TileClickListener(private val context: Context, private val tile: BuildingTile) : View.OnClickListener {

    override fun onClick(v: View) {
        context.startActivity(
            if (tile.items.isNotEmpty()) TileItemsActivity.createIntent(context, tile)
            else TileItemActivity.createIntent(context, tile.type, tile.content, tile.title)
        )
    }
}
