/*
 * Shows one deal row: bind fills the image and texts and stores the deal, which the single click
 * listener set in init hands to the callback.
 */
package com.garberen.android.ui.home.deals

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.model.Deal
import com.garberen.android.util.loadImage
import kotlinx.android.synthetic.main.row_deal.view.*

class DealViewHolder(itemView: View, private val onDealClick: (Deal) -> Unit): RecyclerView.ViewHolder(itemView) {
    private var deal: Deal? = null

    fun bind(deal: Deal) {
        this.deal = deal
        itemView.dealBackground.loadImage(deal.imageUrl)
        itemView.dealCategory.text = deal.category
        itemView.dealCompany.text = deal.companyName
        itemView.dealSubtitle.text = deal.subtitle
    }

    init {
        // Before the first bind the deal is null, so a click does nothing.
        itemView.setOnClickListener { deal?.run(onDealClick) }
    }
}
