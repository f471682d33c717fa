package com.garberen.android.util

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Wrapper adapter that adds a single empty header view, so the content gets a spacer above it
 * that scrolls with it.
 */
abstract class HeaderSpacerAdapter<H : RecyclerView.ViewHolder> : f.f.a.a.a.d.a<HeaderSpacerAdapter.HeaderSpacerViewHolder, H>() {
    class HeaderSpacerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The header is a bare View with no content, so it only takes up space.
     */
    final override fun b(parent: ViewGroup, viewType: Int) = HeaderSpacerViewHolder(View(parent.context))

    final override fun f(holder: HeaderSpacerViewHolder, position: Int) = Unit

    /**
     * There is always exactly one header item and no footer items.
     */
    final override fun d() = 1

    final override fun e() = 0

    /**
     * The wrapped content is not bound by this adapter.
     */
    final override fun e(holder: H, position: Int) = Unit
}
