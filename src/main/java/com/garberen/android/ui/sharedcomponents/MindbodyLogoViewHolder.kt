/*
 * Wraps a row inflated from row_mindbody_logo for a RecyclerView. The holder has no fields or bind
 * method, so create is its only setup.
 */
package com.garberen.android.ui.sharedcomponents

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

/**
 * View holder for the row that shows the Mindbody logo.
 */
class MindbodyLogoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(parent: ViewGroup): MindbodyLogoViewHolder {
            // The parent is passed to the inflate helper so the row gets the parent's layout
            // context.
            val view = parent.inflate(R.layout.row_mindbody_logo)
            return MindbodyLogoViewHolder(view)
        }
    }

}
