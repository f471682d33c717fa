package com.garberen.android.model

/**
 * One of the building's pick lists on the maintenance request form. A child list (one with a
 * parentId) offers the items of the item chosen in its parent.
 */
data class PickList(
    val id: String = "",
    val title: String = "",
    val parentId: String = "",
    val childPickListIds: List<String> = emptyList(),
    val items: List<PickListItem> = emptyList()
)

/** A choice of a pick list; its items fill the child lists once it is chosen. */
data class PickListItem(val id: String = "", val name: String = "", val items: List<PickListItem> = emptyList())
