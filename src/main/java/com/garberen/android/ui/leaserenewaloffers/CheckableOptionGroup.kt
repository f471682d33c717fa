/*
 * Keeps a single choice among checkable views placed in a layout. A hierarchy listener adds each
 * new child as an option with its own click listener, and drops it from the list when the child is
 * removed. A click unchecks the other options and reports whichever option is still checked.
 */
package com.garberen.android.ui.leaserenewaloffers

import android.view.View
import android.view.ViewGroup

class CheckableOptionGroup<T>(optionsLayout: ViewGroup) where T : View, T : CheckableOptionGroup.Checkable {
    private val options = ArrayList<T>()

    var listener: OptionSelectedListener<T>? = null

    /**
     * Scans options in the order they were added, so the earliest checked option wins and null
     * means none is checked.
     */
    val selected: T?
        get() = options.firstOrNull { it.isChecked() }

    init {
        // Only children added after this call are tracked, and any hierarchy listener set on the
        // layout earlier is replaced.
        optionsLayout.setOnHierarchyChangeListener(HierarchyChangeListener())
    }

    // Unchecks every option other than the clicked one, then reports the current selection.
    private inner class OptionClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            v ?: return
            // The clicked option is never checked here, so it is reported only if the view is
            // already checked.
            options.filter { it != v }.forEach { it.setChecked(false) }
            listener?.onOptionSelected(selected)
        }
    }

    private inner class HierarchyChangeListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) {
            child?.let {
                it.setOnClickListener(OptionClickListener())
                @Suppress("UNCHECKED_CAST")
                options.add(child as T)
            }
        }

        override fun onChildViewRemoved(parent: View, child: View) {
            child?.let { options.remove(it) }
        }

    }

    interface Checkable {
        fun isChecked(): Boolean
        fun setChecked(checked: Boolean)
    }

    interface OptionSelectedListener<U> {
        fun onOptionSelected(value: U?)
    }
}
