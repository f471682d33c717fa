/*
 * Wraps RoomsAdapter with one title row above and one Finish row below, using the advrecyclerview
 * header/footer wrapper. With three rooms the list has five rows: the title, three rooms, then
 * Finish.
 */
package com.garberen.android.ui.moveinreport.summary

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

class SummaryAdapter(
    private val adapter: RoomsAdapter,
    private val onFinishClick: () -> Unit
) : AbstractHeaderFooterWrapperAdapter<SummaryAdapter.TitleViewHolder, SummaryAdapter.FinishViewHolder>() {

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class FinishViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getHeaderItemCount(): Int { return 1 }
    override fun getFooterItemCount(): Int { return 1 }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int)
            = TitleViewHolder(parent.inflate(R.layout.row_move_in_rooms_title))

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): FinishViewHolder {
        val viewHolder = FinishViewHolder(
            parent.inflate(R.layout.row_move_in_rooms_finish)
        )
        // Bound once at creation because the Finish row carries no per-position data. The empty
        // bind methods below rely on the same fact.
        viewHolder.itemView.findViewById<Button>(GarbeRenViewIds.finishReport).setOnClickListener {
            onFinishClick()
        }
        return viewHolder
    }

    override fun onBindHeaderItemViewHolder(holder: TitleViewHolder, position: Int) {}
    override fun onBindFooterItemViewHolder(holder: FinishViewHolder, position: Int) {}

    /**
     * Runs after the constructor properties are set and hands the wrapped adapter to the base
     * class, so its rows sit between the header and the footer.
     */
    init { setAdapter(adapter) }
}
