/*
 * Puts a header row above the deals list: the deals adapter is passed to the base class in init,
 * and the header holder shows the latest deals and categories. setDeals and setCategories keep new
 * lists and ask item 0 to rebind.
 */
package com.garberen.android.ui.home.deals

import android.view.ViewGroup
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.FooterSpacerAdapter
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

class DealsHeaderAdapter(
    dealsAdapter: DealsAdapter,
    private val onDealClick: (deal: Deal) -> Unit,
    private val onCategorySelected: (category: Category) -> Unit
) : FooterSpacerAdapter<DealsViewHolder>() {

    private var deals: List<Deal> = emptyList()
    private var categories: List<Category> = emptyList()

    init {
        setAdapter(dealsAdapter)
    }
    fun setDeals(deals: List<Deal>?) {
        // A null list or one equal to the stored list is ignored, so repeated emissions of the
        // same list don't rebind the header.
        if (this.deals != deals && deals != null) {
            this.deals = deals
            notifyItemChanged(0)
        }
    }
    fun setCategories(categories: List<Category>?) {
        if (this.categories != categories && categories != null) {
            this.categories = categories
            notifyItemChanged(0)
        }
    }

    override fun onBindHeaderItemViewHolder(
        holder: DealsViewHolder,
        localPosition: Int,
        payloads: MutableList<Any>
    ) {
        // Both lists go in together, so a change to either one rebinds the whole header, and
        // payloads are not used.
        holder.bind(deals, categories)
    }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): DealsViewHolder {
        return DealsViewHolder(parent.inflate(R.layout.row_deals_header), onDealClick, onCategorySelected)
    }
}
