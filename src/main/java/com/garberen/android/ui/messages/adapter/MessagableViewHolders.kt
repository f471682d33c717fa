/*
 * Binds the header card of a message thread for four kinds of subject: a community post, a
 * document, a deal and a building tile. Each holder looks up its views by id in the item view on
 * every bind and copies the model's fields into them. An adapter creates the holder for the
 * matching layout and then calls that holder's one bind method. Only the document card reacts to
 * taps; the other three just display what they are given.
 */
package com.garberen.android.ui.messages.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.messagable.BuildingTileMessagable
import com.garberen.android.model.messagable.CommunityPostMessagable
import com.garberen.android.model.messagable.DealMessagable
import com.garberen.android.model.messagable.DocumentMessagable
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.loadImage
import com.garberen.android.util.visible

// Header cards of the thread kinds that show what the thread is about and nothing more.

internal class CommunityPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindCommunityPost(post: CommunityPostMessagable) {
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableCommunityPostSubject).text = post.subject
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableCommunityPostDescription).text = post.description
        itemView.findViewById<ImageView>(GarbeRenViewIds.messagableCommunityPostPhoto).apply {
            // Visibility follows hasImage, but loadImage is called with imageUrl either way.
            visible(post.hasImage)
            loadImage(post.imageUrl)
        }
    }
}

/** Tapping the document opens it. */
internal class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindDocument(document: DocumentMessagable) {
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableDocumentLinkView).apply {
            text = document.name
            // The URL is read when the tap happens, not at bind time. A document whose url is null
            // still shows its name, but tapping it does nothing.
            setOnClickListener { document.url?.let { CustomTabLauncher.openUrl(it, context) } }
        }
    }
}

internal class DealViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindDeal(deal: DealMessagable) {
        // The image and the three texts are set on every bind, so a recycled card never keeps the
        // previous deal's values in these four views.
        itemView.findViewById<ImageView>(GarbeRenViewIds.messagableDealImage).loadImage(deal.imageUrl)
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableDealCategory).text = deal.category
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableDealCompanyText).text = deal.company
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableDealSubtitleText).text = deal.subtitle
    }
}

internal class BuildingTileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindBuildingTile(tile: BuildingTileMessagable) {
        itemView.findViewById<ImageView>(GarbeRenViewIds.messagableBuildingTileImage).loadImage(tile.imageUrl)
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableBuildingTileTitleText).text = tile.title
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableBuildingTileSubtitleText).text = tile.subtitle
    }
}
