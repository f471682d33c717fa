/*
 * Adapts a list of PurchaseOption models for a one-line dropdown, wrapping each one so that its
 * name is the row text.
 */
package com.garberen.android.ui.sharedcomponents

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.garberen.android.model.PurchaseOption

internal class PurchaseOptionAdapter(context: Context, purchaseOptions: List<PurchaseOption>) :
    ArrayAdapter<PurchaseOptionAdapter.PurchaseOptionItem>(context, android.R.layout.simple_dropdown_item_1line) {

    /**
     * The base ArrayAdapter is built without data, so getCount and getItem serve from this wrapped
     * list instead.
     */
    private val items = purchaseOptions.map { PurchaseOptionItem(it) }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result = super.getView(position, convertView, parent)
        // Tagging the row with its model lets listeners get the PurchaseOption straight from the
        // view.
        result.tag = items[position].purchaseOption
        return result
    }

    internal class PurchaseOptionItem(val purchaseOption: PurchaseOption) {
        /**
         * ArrayAdapter's default row binding shows the item's toString, so this sets the visible
         * text.
         */
        override fun toString() = purchaseOption.name
    }
}
