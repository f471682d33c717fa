package com.garberen.android.util

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

/**
 * Wrapper adapter that adds a single empty header view, so the content gets a spacer above it
 * that scrolls with it.
 */
abstract class HeaderSpacerAdapter<H : RecyclerView.ViewHolder> : AbstractHeaderFooterWrapperAdapter<HeaderSpacerAdapter.HeaderSpacerViewHolder, H>() {
    class HeaderSpacerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The header is a bare View with no content, so it only takes up space.
     */
    final override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int) = HeaderSpacerViewHolder(View(parent.context))

    final override fun onBindHeaderItemViewHolder(holder: HeaderSpacerViewHolder, position: Int) = Unit

    /**
     * There is always exactly one footer item and no header items.
     */
    final override fun getFooterItemCount() = 1

    final override fun getHeaderItemCount() = 0

    /**
     * The wrapped content is not bound by this adapter.
     */
    final override fun onBindFooterItemViewHolder(holder: H, position: Int) = Unit
}
