/*
 * Shows one row per room item with its name, a no-problems switch, an issue text field and a grid
 * of photos, and writes the user's edits straight back into the shared RoomItemState objects.
 * Listeners are attached once per view holder in onCreateViewHolder and find their state through
 * the row's tag, which onBindViewHolder sets to the bound position before filling any view.
 * Attachments change only through addAttachment and removeAttachment, which replace the item's
 * list and ask for that row to be rebound.
 */
package com.garberen.android.ui.moveinreport

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.ui.moveinreport.AttachmentGridAdapter.Attachment
import com.garberen.android.ui.views.FullHeightGridView
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R
import java.io.File

class RoomItemsAdapter(
    val roomItemStates: List<RoomItemState>,
    val onAddPhotoClick: (roomItemId: String) -> Unit,
    val onRemovePhoto: (roomItemId: String, attachmentId: String) -> Unit
) : RecyclerView.Adapter<RoomItemsAdapter.RoomItemViewHolder>() {

    /**
     * The switch shows the opposite of hasIssue, so checked means no problems. The mutable fields
     * are edited in place by the row listeners.
     */
    data class RoomItemState(
        val id: String,
        val name: String,
        var itemAttachments: List<Attachment>,
        var issueText: String?,
        var hasIssue: Boolean) {
    }

    class RoomItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    fun addAttachment(roomItemId: String, attachmentId: String, file: File) {
        // Looks the item up by id, so an unknown id does nothing and a duplicate id reaches only
        // the first match. The list is replaced, not mutated, before the row is rebound.
        roomItemStates.find { it.id == roomItemId }?.let { roomItemState ->
            roomItemState.itemAttachments = roomItemState.itemAttachments.plus(Attachment(attachmentId, file))
            notifyItemChanged(roomItemStates.indexOf(roomItemState))
        }
    }

    fun removeAttachment(roomItemId: String, attachmentId: String) {
        roomItemStates.find { it.id == roomItemId }?.let { roomItemState ->
            roomItemState.itemAttachments = roomItemState.itemAttachments.filterNot { it.id == attachmentId }
            notifyItemChanged(roomItemStates.indexOf(roomItemState))
        }
    }

    override fun getItemCount() = roomItemStates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomItemViewHolder {
        return RoomItemViewHolder(parent.inflate(R.layout.row_move_in_report_item)).also { viewHolder ->
            viewHolder.itemView.findViewById<EditText>(GarbeRenViewIds.moveInReportItemIssueText)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // The tag holds the position from the latest bind, so text typed into a
                        // recycled row lands in the item the row now shows.
                        val indexForRoom = viewHolder.itemView.tag as Int
                        roomItemStates[indexForRoom].issueText = s.toString()
                    }
                })

            viewHolder.itemView.findViewById<LinearLayout>(GarbeRenViewIds.moveInReportItemNameLayout)
                .setOnClickListener {
                    // Tapping the name row flips the switch, which runs the checked listener below
                    // as a user change.
                    viewHolder.itemView.findViewById<SwitchCompat>(GarbeRenViewIds.moveInReportItemSwitch).toggle()
                }

            viewHolder.itemView.findViewById<SwitchCompat>(GarbeRenViewIds.moveInReportItemSwitch)
                .setOnCheckedChangeListener { _, isChecked ->
                    val indexForRoom = viewHolder.itemView.tag as Int
                    val itemState = roomItemStates[indexForRoom]
                    // A bind sets the switch to the stored value, so only a user's toggle finds
                    // the stored flag still at its old value.
                    val fromUser = itemState.hasIssue == isChecked
                    // Worked case: the stored hasIssue is true and the user checks the switch, so
                    // fromUser is true and hasIssue becomes false.
                    itemState.hasIssue = !isChecked

                    viewHolder.itemView.findViewById<TextView>(GarbeRenViewIds.noProblemsText).visibility =
                        if (isChecked) View.VISIBLE else View.INVISIBLE
                    viewHolder.itemView.findViewById<LinearLayout>(GarbeRenViewIds.moveInReportItemIssueLayout).visibility =
                        if (isChecked) View.GONE else View.VISIBLE

                    val imm = viewHolder.itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (isChecked) {
                        // If we just toggled on to have no issues, clear everything
                        if (fromUser) {
                            viewHolder.itemView.findViewById<EditText>(GarbeRenViewIds.moveInReportItemIssueText).clearFocus()
                            imm.hideSoftInputFromWindow(viewHolder.itemView.findViewById<EditText>(GarbeRenViewIds.moveInReportItemIssueText).windowToken, 0)
                        }

                        // The EditText is cleared along with the stored text.
                        viewHolder.itemView.findViewById<EditText>(GarbeRenViewIds.moveInReportItemIssueText).setText("")
                        itemState.issueText = ""
                    } else if (fromUser) {
                        // Unchecking by hand means the user reports a problem, so the issue field
                        // takes focus and the keyboard is asked to appear.
                        viewHolder.itemView.findViewById<EditText>(GarbeRenViewIds.moveInReportItemIssueText).requestFocus()
                        imm.showSoftInput(viewHolder.itemView.findViewById(GarbeRenViewIds.moveInReportItemIssueText), InputMethodManager.SHOW_IMPLICIT)
                    }
                }
        }}

    override fun onBindViewHolder(holder: RoomItemViewHolder, position: Int) {
        // The tag is set first so that setText below, which fires the text watcher, writes into
        // this item rather than into the one the holder showed before.
        roomItemStates[position].let { itemState ->
            holder.itemView.tag = position

            holder.itemView.findViewById<TextView>(GarbeRenViewIds.moveInReportItemName).text = itemState.name

            holder.itemView.findViewById<EditText>(GarbeRenViewIds.moveInReportItemIssueText)
                .setText(itemState.issueText)

            // Setting isChecked runs the checked listener only when the value changes. When it
            // does, the listener rewrites hasIssue to the same value and may clear issueText, but
            // leaves focus and the keyboard alone.
            holder.itemView.findViewById<SwitchCompat>(GarbeRenViewIds.moveInReportItemSwitch)
                .isChecked = !itemState.hasIssue

            holder.itemView.findViewById<FullHeightGridView>(GarbeRenViewIds.moveInReportItemImageGridView)
                .apply {
                    // A fresh grid adapter is built on each bind and holds the item's list as it
                    // is at that moment. After addAttachment or removeAttachment, the rebind picks
                    // up the new list.
                    adapter = AttachmentGridAdapter(itemState.itemAttachments) {
                        onAddPhotoClick(itemState.id)
                    }

                    setOnItemClickListener { parent, view, position, id ->
                        if (position < itemState.itemAttachments.size) {
                            onRemovePhoto(itemState.id, itemState.itemAttachments[position].id)
                        }
                    }
                }
        }
    }
}
