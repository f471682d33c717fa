/*
 * Wraps the pet list adapter so the list gains a footer row holding a button. Taps on that button
 * are debounced and passed to the onClick callback given at construction.
 */
package com.garberen.android.ui.pets.list

import android.view.View
import android.view.ViewGroup
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.HeaderSpacerAdapter
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.pets_list_footer_view.view.*

class FooterAdapter(petsAdapter: PetsListAdapter, private val onClick: () -> Unit) :
    HeaderSpacerAdapter<FooterViewHolder>() {

    init {
        setAdapter(petsAdapter)
    }

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        // Each footer holder gets its own listener, built with a 500 ms interval.
        val holder = FooterViewHolder(parent.inflate(R.layout.pets_list_footer_view))
        (holder.itemView.petsListFooterButton)
            .setOnClickListener(FooterClickListener(interval = 500L))
        return holder
    }

    inner class FooterClickListener(delay: Long = 500L, interval: Long = 500L) :
        DebouncedClickListener(interval) {
        /**
         * Runs the constructor's onClick for each click that DebouncedClickListener lets through.
         */
        override fun onDebouncedClick(v: View) {
            onClick()
        }
    }
}
