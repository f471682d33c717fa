/*
 * Pages the featured deals in a ViewPager. Each page inflates a row, loads the deal's image into
 * it and sends taps to onDealClick. The inflated view itself is the page key: isViewFromObject
 * compares against it, and destroyItem removes it from the container.
 */
package com.garberen.android.ui.home.deals

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.Deal
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R

class FeaturedDealsAdapter(
    private val deals: List<Deal>,
    private val onDealClick: (Deal) -> Unit
) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj as View

    override fun getCount(): Int = deals.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = container.inflate(R.layout.row_featured_deal)
        val deal = deals[position]
        itemView.findViewById<ImageView>(GarbeRenViewIds.rowFeaturedDealImage).loadImage(deal.imageUrl)
        itemView.setOnClickListener { onDealClick(deal) }
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast requires the row layout's root to be a ViewGroup.
        container.removeView(obj as ViewGroup)
    }
}
