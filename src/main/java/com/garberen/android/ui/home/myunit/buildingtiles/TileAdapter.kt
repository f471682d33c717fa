/*
 * Binds each TileItem to a row showing its title and subtitle. Tapping a row starts
 * TileItemActivity with the item's type, content and title.
 */
package com.garberen.android.ui.home.myunit.buildingtiles

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.TileItem
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

/** Lists a tile's items; a row opens the item's page. */
class TileAdapter(private val context: Context, private val items: List<TileItem>) :
    RecyclerView.Adapter<TileAdapter.TileItemViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TileItemViewHolder(parent.inflate(R.layout.row_tile_item))

    override fun onBindViewHolder(holder: TileItemViewHolder, position: Int) {
        val item = items[position]
        // Views are looked up again on every bind, because the holder keeps no references to them.
        holder.itemView.findViewById<TextView>(GarbeRenViewIds.tile_item_title).text = item.title
        holder.itemView.findViewById<TextView>(GarbeRenViewIds.tile_item_subtitle).text = item.subtitle
        // The listener is replaced on each bind. A recycled row therefore opens the item now bound
        // to it, not the one it showed before.
        holder.itemView.setOnClickListener {
            context.startActivity(TileItemActivity.createIntent(context, item.type, item.content, item.title))
        }
    }

    class TileItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
