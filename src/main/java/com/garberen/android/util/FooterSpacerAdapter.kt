package com.garberen.android.util

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

/**
 * Wrapper adapter that adds a single empty footer view, so the content gets a spacer below it
 * that scrolls with it.
 */
abstract class FooterSpacerAdapter<H : RecyclerView.ViewHolder> : AbstractHeaderFooterWrapperAdapter<H, FooterSpacerAdapter.FooterSpacerViewHolder>() {
    class FooterSpacerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The footer is a bare View with no content, so it only takes up space.
     */
    final override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int) = FooterSpacerViewHolder(View(parent.context))

    final override fun onBindFooterItemViewHolder(holder: FooterSpacerViewHolder, position: Int) = Unit

    /**
     * There is no footer item and one header item. Subclasses may still override the header
     * count.
     */
    final override fun getFooterItemCount() = 0

    override fun getHeaderItemCount() = 1

    override fun onBindHeaderItemViewHolder(holder: H, position: Int) = Unit
}
