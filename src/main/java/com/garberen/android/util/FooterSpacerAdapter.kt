package com.garberen.android.util

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Wrapper adapter that adds a single empty footer view, so the content gets a spacer below it
 * that scrolls with it.
 */
abstract class FooterSpacerAdapter<H : RecyclerView.ViewHolder> : f.f.a.a.a.d.a<H, FooterSpacerAdapter.FooterSpacerViewHolder>() {
    class FooterSpacerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The footer is a bare View with no content, so it only takes up space.
     */
    final override fun a(parent: ViewGroup, viewType: Int) = FooterSpacerViewHolder(View(parent.context))

    final override fun e(holder: FooterSpacerViewHolder, position: Int) = Unit

    /**
     * There are no header items and one footer item. Subclasses may still override the footer
     * count.
     */
    final override fun d() = 0

    override fun e() = 1

    override fun f(holder: H, position: Int) = Unit
}
