package com.garberen.android.ui.maintenancerequests

import android.content.Context
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.garberen.android.model.PickList
import com.garberen.android.model.PickListItem
import com.garberen.onelakeplace.R

/**
 * A spinner over one pick list's items, led by a prompt at position 0 that counts as no selection.
 */
class PickListSpinner(context: Context, private val pickList: PickList) : AppCompatSpinner(context) {

    private var items: List<PickListItem> = emptyList()
    private val names = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    init {
        adapter = names
        // Fills the adapter with the prompt and the list's items when the spinner is built.
        setPickListItems(pickList.items)
    }

    fun getPickListId() = pickList.id

    fun getPickListParentId() = pickList.parentId

    fun getChildPickListIds(): Iterable<String> = pickList.childPickListIds

    /** Whether the position holds an item rather than the prompt. */
    fun isPositionEnabled(position: Int) = position > 0

    /**
     * Positions count the prompt, so position n holds items[n - 1]; position 0 throws.
     */
    fun getPickListItem(position: Int) = items[position - 1]

    /** The chosen item's id, or "" while the prompt is shown. */
    fun getSelectedPickListItemId() = if (selectedItemPosition > 0) items[selectedItemPosition - 1].id else ""

    /** Offers these items, back at the prompt. */
    fun setPickListItems(items: List<PickListItem>) {
        this.items = items
        names.clear()
        names.add(context.getString(R.string.pick_list_prompt))
        names.addAll(items.map { it.name })
        // Returning to the prompt keeps an old selection from pointing into the new list.
        setSelection(0)
    }

    /**
     * Leaves only the prompt.
     */
    fun clearItems() = setPickListItems(emptyList())
}
