package com.garberen.android.util

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** A ListAdapter whose rows are the list's items followed by one footer row. */
abstract class BaseListAdapter<T, VH : RecyclerView.ViewHolder>(diffCallback: DiffUtil.ItemCallback<T>) : ListAdapter<T, VH>(diffCallback) {

    /** How many of the items are featured; none unless a subclass says so. */
    open fun countFeaturedEvents() = 0

    fun listItemCount() = currentList.size

    override fun getItemCount() = listItemCount() + 1
}
