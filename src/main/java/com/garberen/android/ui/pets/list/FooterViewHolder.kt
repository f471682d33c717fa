/*
 * Holds the footer row's view for FooterAdapter and adds no state or binding.
 */
package com.garberen.android.ui.pets.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
