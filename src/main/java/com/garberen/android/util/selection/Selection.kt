package com.garberen.android.util.selection

/** A row that can be picked while a list is in selection mode; while selecting, its swipe actions are locked. */
interface Selectable<T> {
    fun setSelected(selected: Boolean)
    fun setSwipeLocked(locked: Boolean)
    fun getId(): T?
}

/**
 * Which rows of a list are picked; selection mode ends when the last one is let go, or when it is
 * turned off, which lets all go. [onSelectionActiveChanged] is told each time the mode is set.
 */
class MultiSelector<T>(private val onSelectionActiveChanged: () -> Unit = {}) {
    // The callback runs on every set, even when the value is unchanged. Turning the mode off
    // empties the selection.
    var isSelectionActive = false
        set(value) {
            field = value
            if (!value) selectedIds.clear()
            onSelectionActiveChanged()
        }
    // The false initializer above writes the field without calling the setter, so selectedIds is
    // not touched before it exists.
    private val selectedIds = HashSet<T>()

    fun isSelected(id: T?) = id in selectedIds

    fun setSelected(id: T?, selected: Boolean) {
        // A null id is ignored, so rows without an id can never be picked.
        if (id == null) return
        if (selected) selectedIds.add(id) else selectedIds.remove(id)
        // Letting go of the last id ends selection mode, and that calls the callback.
        if (selectedIds.isEmpty()) isSelectionActive = false
    }
}
