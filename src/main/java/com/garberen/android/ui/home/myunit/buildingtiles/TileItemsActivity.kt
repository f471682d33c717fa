/*
 * Lists the items of one building tile in a RecyclerView. createIntent puts the BuildingTile into
 * the intent extras, and onCreate reads it back, using its title for the screen and passing its
 * items to TileAdapter.
 */
package com.garberen.android.ui.home.myunit.buildingtiles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.BuildingTile
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.SentryLogger
import com.garberen.onelakeplace.R

class TileItemsActivity : BrandedActivity() {

    override val screenName = "Tiles Lists"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tile_items)

        // A missing extra, or one that is not a BuildingTile, is logged to SentryLogger and the
        // activity finishes before any view is set up.
        val buildingTile = intent?.extras?.get(EXTRA_BUILDING_TILE) as? BuildingTile
            ?: run { SentryLogger.log("${TileItemsActivity::class.java.simpleName} started with invalid or missing extra $EXTRA_BUILDING_TILE", "error"); finish(); return }

        setTitle(buildingTile.title)

        // The items are shown in the order the tile holds them; this screen does no filtering or
        // sorting.
        findViewById<RecyclerView>(GarbeRenViewIds.tileItemsRecycler).adapter =
            TileAdapter(
                this,
                buildingTile.items
            )

        supportActionBar?.let {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    companion object {
        private const val EXTRA_BUILDING_TILE = "com.garberen.android.extras.building_tile"

        /**
         * The tile travels as an intent extra, so BuildingTile must be a type putExtra accepts,
         * such as Parcelable or Serializable.
         */
        fun createIntent(context: Context, buildingTile: BuildingTile) : Intent =
            Intent(context, TileItemsActivity::class.java).putExtra(EXTRA_BUILDING_TILE, buildingTile)
    }
}
