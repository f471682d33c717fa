package com.garberen.android.util

import android.content.Context
import android.view.View
import android.webkit.URLUtil
import com.garberen.android.model.BuildingTile
import com.garberen.android.ui.airbnb.AirbnbActivity
import com.garberen.android.ui.airbnb.AirbnbOverrideWebViewActivity
import com.garberen.android.ui.events.EventsActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemsActivity

/** Opens a building tile: the list of its items when it has any, else the screen its type names (see BuildingTile), else its own page. */
class TileClickListener(private val context: Context, private val tile: BuildingTile) : View.OnClickListener {

    override fun onClick(v: View) {
        // The order decides. A tile with items always lists them, whatever its type. An airbnb
        // tile opens its own page only when its content is an http or https URL; otherwise it
        // opens AirbnbActivity.
        context.startActivity(
            if (tile.items.isNotEmpty()) TileItemsActivity.createIntent(context, tile)
            else if (tile.type == "event_calendar") EventsActivity.newIntent(context, tile.content)
            else if (tile.type == "airbnb" && URLUtil.isNetworkUrl(tile.content)) AirbnbOverrideWebViewActivity.intentFor(context, tile.title, tile.content)
            else if (tile.type == "airbnb") AirbnbActivity.intentFor(context)
            else TileItemActivity.createIntent(context, tile.type, tile.content, tile.title)
        )
    }
}
