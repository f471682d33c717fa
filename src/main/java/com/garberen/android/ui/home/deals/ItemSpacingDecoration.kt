/*
 * Spaces grid items after the header: left and right offsets split the gap by column, and every
 * item gets spacing below.
 */
package com.garberen.android.ui.home.deals

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view);

        // skip offsets for header in first position
        if (position == 0) {
            return;
        }

        // One is subtracted because the header takes position 0.
        val column = (position - 1) % spanCount;

        // With 2 columns and spacing 16, column 0 gets left 16 and right 8, and column 1 gets left
        // 8 and right 16.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        outRect.bottom = spacing;
    }
}
