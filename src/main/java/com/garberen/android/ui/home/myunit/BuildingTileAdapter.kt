/*
 * Shows building tiles in a RecyclerView, giving each row the tile's title, subtitle, image and a
 * click listener built from that tile. The whole list is replaced through the buildings setter,
 * which redraws every row.
 */
package com.garberen.android.ui.home.myunit

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.BuildingTile
import com.garberen.android.util.TileClickListener
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R

class BuildingTileAdapter : RecyclerView.Adapter<BuildingTileAdapter.BuildingTileViewHolder>() {
  /**
   * Only assigning a new list tells the adapter to redraw; then every row rebinds.
   */
  var buildings: List<BuildingTile> = listOf()
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  override fun getItemCount(): Int = buildings.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingTileViewHolder {
    return BuildingTileViewHolder(parent.inflate(R.layout.row_building_tile))
  }

  override fun onBindViewHolder(holder: BuildingTileViewHolder, position: Int) {
    val building = buildings[position]

    with(holder.itemView) {
      // A new listener is built on each bind, so a recycled row opens the tile it now shows.
      setOnClickListener(TileClickListener(context, building))
      findViewById<TextView>(GarbeRenViewIds.buildingTileTitle).text = building.title
      findViewById<TextView>(GarbeRenViewIds.buildingTileSubtitle).text = building.subtitle
      findViewById<ImageView>(GarbeRenViewIds.buildingTileImage).loadImage(building.imageUrl)
    }
  }

  /**
   * Plain holder; views are looked up on itemView during each bind.
   */
  class BuildingTileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
