/*
 * Drives a conversation list made of an optional header card at position 0, followed by the
 * messages in list order. getItemViewType picks a view type from the header's type string or from
 * the message's sender. onCreateViewHolder then inflates the matching layout, and onBindViewHolder
 * dispatches on the holder's class. Every position after the header maps to messages[position -
 * headerCount()]. Because of this, the list and the header should change only through setMessages
 * or addMessage, which notify the RecyclerView.
 */
package com.garberen.android.ui.messages.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.model.Message
import com.garberen.android.model.messagable.BuildingTileMessagable
import com.garberen.android.model.messagable.CommunityPostMessagable
import com.garberen.android.model.messagable.DealMessagable
import com.garberen.android.model.messagable.DocumentMessagable
import com.garberen.android.model.messagable.EventMessagable
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.model.messagable.Messagable
import com.garberen.android.model.messagable.SurveyMessagable
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R
import java.util.concurrent.TimeUnit

class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held as a read-only list. addMessage replaces it with a new list through += rather than
     * changing it in place.
     */
    private var messages: List<Message> = emptyList()
    /**
     * Null means there is no header row. When it is set, it takes position 0 and shifts every
     * message down by one.
     */
    private var header: Messagable? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header casts depend on getItemViewType having chosen the holder from header.type. A
        // header whose type string disagrees with its class fails here with a ClassCastException.
        when (holder) {
            is MessageFromMeViewHolder -> holder.bindMessageFromMe(getMessage(position), shouldShowTimestamp(position))
            is MessageFromThemViewHolder -> holder.bindMessageFromThem(getMessage(position), shouldShowTimestamp(position))
            is CommunityPostViewHolder -> holder.bindCommunityPost(header as CommunityPostMessagable)
            is DocumentViewHolder -> holder.bindDocument(header as DocumentMessagable)
            is EventMessagableViewHolder -> holder.bindEvent(header as EventMessagable)
            is MaintenanceRequestViewHolder -> holder.bindMaintenanceRequest(header as MaintenanceRequestMessagable)
            is DealViewHolder -> holder.bindDeal(header as DealMessagable)
            is BuildingTileViewHolder -> holder.bindBuildingTile(header as BuildingTileMessagable)
            is SurveyViewHolder -> holder.bindSurvey(header as SurveyMessagable)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_MESSAGE_FROM_ME -> MessageFromMeViewHolder(parent.inflate(R.layout.row_message_from_me))
            VIEW_TYPE_MESSAGE_FROM_THEM -> MessageFromThemViewHolder(parent.inflate(R.layout.row_message_from_them))
            VIEW_TYPE_COMMUNITY_POST -> CommunityPostViewHolder(parent.inflate(R.layout.messagable_community_post_card_layout))
            VIEW_TYPE_DOCUMENT -> DocumentViewHolder(parent.inflate(R.layout.messagable_document_card_layout))
            VIEW_TYPE_EVENT -> EventMessagableViewHolder(parent.inflate(R.layout.messagable_event_card_layout))
            VIEW_TYPE_MAINTENANCE_REQUEST -> MaintenanceRequestViewHolder(parent.inflate(R.layout.messagable_maintenance_request_card_layout))
            VIEW_TYPE_DEAL -> DealViewHolder(parent.inflate(R.layout.messagable_deal_card_layout))
            VIEW_TYPE_BUILDING_TILE -> BuildingTileViewHolder(parent.inflate(R.layout.messagable_building_tile_card_layout))
            VIEW_TYPE_SURVEY -> SurveyViewHolder(parent.inflate(R.layout.messagable_survey_card_layout))
            else -> {
                // Only reached for a viewType that getItemViewType never returns.
                throw IllegalStateException("Unknown viewType: $viewType")
            }
        }

    override fun getItemViewType(position: Int): Int {
        val messagable = header

        return if (position == 0 && messagable != null) {
            // The type strings must match exactly. An unknown type throws as soon as RecyclerView
            // asks for position 0's view type.
            when (messagable.type) {
                "BuildingTile" -> VIEW_TYPE_BUILDING_TILE
                "CommunityPost" -> VIEW_TYPE_COMMUNITY_POST
                "Deal" -> VIEW_TYPE_DEAL
                "Document" -> VIEW_TYPE_DOCUMENT
                "Event" -> VIEW_TYPE_EVENT
                "MaintenanceRequest" -> VIEW_TYPE_MAINTENANCE_REQUEST
                "Survey" -> VIEW_TYPE_SURVEY
                else -> throw RuntimeException("Unsupported Messagable type: ${header?.type}")
            }
        } else {
            // Any position other than a present header is a message. For example, with a header,
            // position 3 reads messages[2].
            if (getMessage(position).isFromMe) VIEW_TYPE_MESSAGE_FROM_ME else VIEW_TYPE_MESSAGE_FROM_THEM
        }
    }

    override fun getItemCount() = messages.size + headerCount()

    fun setMessages(messages: List<Message>, messagable: Messagable?) {
        this.messages = messages
        this.header = messagable
        // Both the list and the header can change, so the whole list is invalidated.
        notifyDataSetChanged()
    }

    fun addMessage(message: Message) {
        messages += message
        // itemCount already includes the new message, so itemCount - 1 is its position. The range
        // update that follows starts at the first message row and covers every earlier message.
        // For example, with a header and 5 messages after the add, it refreshes positions 1 to 4,
        // and the new message sits at 5.
        notifyItemInserted(itemCount - 1)
        // The earlier messages are redrawn, as the new one can hide a timestamp on any of them.
        notifyItemRangeChanged(headerCount(), messages.size - 1)
    }

    // The timestamp is hidden when the same sender sends another message within the window
    private fun shouldShowTimestamp(position: Int): Boolean {
        // Converts an adapter position into a list index. This is valid only for message rows,
        // never for the header.
        val messageIndex = position - headerCount()
        val message = messages[messageIndex]
        // Skips messages from the other side to find this sender's next one. For example, with
        // mine at 10:00, theirs at 10:10 and mine at 10:30, the 10:00 timestamp is hidden and the
        // 10:30 one is shown. drop copies the tail on each bind.
        val nextMessageFromSameSender = messages.drop(messageIndex + 1).firstOrNull { it.isFromMe == message.isFromMe }
        // A gap of exactly one hour still shows the timestamp, because the comparison is greater
        // than or equal.
        return nextMessageFromSameSender == null || (nextMessageFromSameSender.createdAt.time - message.createdAt.time >= sameSenderWindowMillis)
    }

    private fun headerCount(): Int {
        // The header is counted as exactly one row, or as none.
        return if (header != null) 1 else 0
    }

    private fun getMessage(position: Int): Message {
        return messages[position - headerCount()]
    }

    companion object {
        /**
         * getItemViewType and onCreateViewHolder must stay in step on these values, and each value
         * must be distinct.
         */
        private const val VIEW_TYPE_MESSAGE_FROM_ME = 0
        private const val VIEW_TYPE_MESSAGE_FROM_THEM = 1
        private const val VIEW_TYPE_COMMUNITY_POST = 2
        private const val VIEW_TYPE_DOCUMENT = 3
        private const val VIEW_TYPE_EVENT = 4
        private const val VIEW_TYPE_MAINTENANCE_REQUEST = 5
        private const val VIEW_TYPE_DEAL = 6
        private const val VIEW_TYPE_BUILDING_TILE = 7
        private const val VIEW_TYPE_SURVEY = 8

        /**
         * One hour, which is 3,600,000 ms.
         */
        private val sameSenderWindowMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)
    }
}
