/*
 * Wraps the room items list with one header row holding a skip button and one footer row holding
 * next, save and duplicate buttons. Each button's visibility, label and click callback are set
 * once, when its view holder is created. The bind methods do nothing, so the flags and name passed
 * to the constructor fix these rows for the adapter's whole life, and changing them needs a new
 * adapter.
 */
package com.garberen.android.ui.moveinreport

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

class RoomFooterAdapter(
    private val adapter: RoomItemsAdapter,
    private val showNext: Boolean,
    private val name: String,
    subtitle: String?,
    private val showDuplicate: Boolean,
    private val showSkip: Boolean,
    private val onCompleteRoom: () -> Unit,
    private val onDuplicateRoom: () -> Unit,
    private val onSkipRoom: () -> Unit,
    private val onSaveRoom: () -> Unit
) : AbstractHeaderFooterWrapperAdapter<RoomFooterAdapter.SkipButtonViewHolder, RoomFooterAdapter.NextButtonViewHolder>() {

    /**
     * The items adapter is handed to setAdapter as soon as the footer adapter is built.
     */
    init { setAdapter(adapter) }

    /**
     * Exactly one header row, built by onCreateHeaderItemViewHolder.
     */
    override fun getHeaderItemCount(): Int { return 1
    }

    override fun getFooterItemCount(): Int {
        return 1
    }

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): NextButtonViewHolder {
        return NextButtonViewHolder(parent.inflate(R.layout.row_move_in_next_button)).also {
            // showNext picks exactly one of the next and save buttons: true shows next and hides
            // save, and false does the reverse.
            it.itemView.findViewById<Button>(GarbeRenViewIds.nextRoomButton).visibility = if (showNext) View.VISIBLE else View.GONE
            it.itemView.findViewById<Button>(GarbeRenViewIds.nextRoomButton).setOnClickListener { onCompleteRoom() }
            it.itemView.findViewById<Button>(GarbeRenViewIds.saveRoomButton).visibility = if (showNext) View.GONE else View.VISIBLE
            it.itemView.findViewById<Button>(GarbeRenViewIds.saveRoomButton).setOnClickListener { onSaveRoom() }
            it.itemView.findViewById<Button>(GarbeRenViewIds.duplicateRoomButton).visibility = if (showDuplicate) View.VISIBLE else View.GONE
            it.itemView.findViewById<Button>(GarbeRenViewIds.duplicateRoomButton).setOnClickListener { onDuplicateRoom() }
            // The room name is formatted into the duplicate label, and the skip label in the
            // header uses the same name.
            it.itemView.findViewById<Button>(GarbeRenViewIds.duplicateRoomButton).text =
                it.itemView.context.getString(R.string.row_move_in_duplicate_button_text, name)
        }
    }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): SkipButtonViewHolder {
        return SkipButtonViewHolder(parent.inflate(R.layout.row_move_in_skip_button)).also {
            it.itemView.findViewById<Button>(GarbeRenViewIds.skipRoomButton).setOnClickListener { onSkipRoom() }
            it.itemView.findViewById<Button>(GarbeRenViewIds.skipRoomButton).text =
                it.itemView.context.getString(R.string.row_move_in_skip_button_text, name)
            // Unlike the buttons in the footer, the header row itself stays in the list when
            // showSkip is false; only the button inside it is gone.
            it.itemView.findViewById<Button>(GarbeRenViewIds.skipRoomButton).visibility = if (showSkip) View.VISIBLE else View.GONE
        }
    }

    /**
     * Nothing to rebind, since all state was applied at creation.
     */
    override fun onBindFooterItemViewHolder(holder: NextButtonViewHolder, position: Int) {}

    override fun onBindHeaderItemViewHolder(holder: SkipButtonViewHolder, position: Int) { }

    class NextButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class SkipButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
