/*
 * Binds each room of a move-in report to a row and reports row taps through the onRoomClick
 * callback it is built with. A row shows the room's name, marked when the room is skipped, a
 * completion indicator, and the names of the room's selected items.
 */
package com.garberen.android.ui.moveinreport.summary

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.MoveInReportRoom
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

class RoomsAdapter(
    private val onRoomClick: (MoveInReportRoom) -> Unit
) : RecyclerView.Adapter<RoomsAdapter.RoomViewHolder>() {

    /**
     * Replaced as a whole by the owner, which must then call notifyDataSetChanged. It starts
     * empty, so the count is 0 before data arrives.
     */
    var rooms: List<MoveInReportRoom> = emptyList()

    override fun getItemCount(): Int {
        return rooms.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        return RoomViewHolder(
            parent.inflate(R.layout.row_move_in_rooms_room)
        )
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val room = rooms[position]

        holder.itemView.apply {
            findViewById<TextView>(GarbeRenViewIds.roomName).text =
                if (room.isSkipped) {
                    context.getString(R.string.row_move_in_rooms_room_name_skipped, room.name)

                } else {
                    room.name
                }

            findViewById<ImageView>(GarbeRenViewIds.roomCompleteIndicator).visibility =
                if (room.isComplete) { View.VISIBLE } else { View.GONE }

            // Set on every bind so a recycled row reports the room it now shows, not an earlier
            // one.
            setOnClickListener {
                onRoomClick(room)
            }

            val itemsView = findViewById<LinearLayout>(GarbeRenViewIds.roomItemsLayout)
            itemsView.visibility =
                if (room.items.any { it.isSelected }) { View.VISIBLE } else { View.GONE }

            val itemsNamesView = findViewById<TextView>(GarbeRenViewIds.roomItemsNames)
            // Selected names are joined with the default ", " separator. For items Sink
            // (selected), Oven and Door (selected) the row reads "Sink, Door". The layout above is
            // hidden when no item is selected.
            itemsNamesView.text = room.items
                .filter { it.isSelected }
                .joinToString(transform = { it.name })
        }
    }

    class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
