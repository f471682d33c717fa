/*
 * Lists deals in RecyclerView rows. Each row view is inflated from row_deal and given the shared
 * click callback, and each row is filled by its position in the current list. Lists submitted to
 * this ListAdapter are diffed with DIFF_CALLBACK, so only rows that changed are rebound.
 */
package com.garberen.android.ui.home.deals

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.garberen.android.model.Deal
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

class DealsAdapter(private val onDealClick: (deal: Deal) -> Unit) :
    ListAdapter<Deal, DealViewHolder>(DIFF_CALLBACK) {

    override fun onBindViewHolder(holder: DealViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealViewHolder {
        // Every holder gets the same onDealClick, so clicks on any row reach one place.
        return DealViewHolder(parent.inflate(R.layout.row_deal), onDealClick)
    }

    companion object {
        /**
         * The id decides identity and equality decides content, so an item that changes but
         * keeps its id is updated in place.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Deal> = object: DiffUtil.ItemCallback<Deal>() {
            override fun areItemsTheSame(oldItem: Deal, newItem: Deal): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Deal, newItem: Deal): Boolean {
                // Any difference reported by Deal's equals makes that row bind again.
                return oldItem == newItem
            }
        }
    }
}
