/*
 * Binds one message thread to a swipeable row card and passes taps, long presses and swipe-button
 * clicks back through the constructor callbacks. bind stores the thread id and fills in the
 * subject, relative time, preview, an icon or avatar, and the unread and conversation dots. It
 * then matches the swipe lock and check icon to the shared MultiSelector, which decides what is
 * selected. A long press starts selection mode, and while that mode is on a tap toggles this row's
 * id instead of opening the thread.
 */
package com.garberen.android.ui.home.messages

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.MessageThread
import com.garberen.android.util.selection.MultiSelector
import com.garberen.android.util.selection.Selectable
import com.garberen.android.util.loadImage
import com.garberen.android.util.visible
import com.garberen.onelakeplace.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date

class MessageThreadViewHolder(
  itemView: View,
  private val multiSelector: MultiSelector<String>,
  private val onMessageThreadClicked: (MessageThread) -> Unit,
  private val onMessageThreadMarkedRead: (MessageThread) -> Unit,
  private val onMessageThreadRemoved: (MessageThread) -> Unit
) : RecyclerView.ViewHolder(itemView),
  Selectable<String> {

  /**
   * Id from the last bind, null until bind runs; it is the key for every MultiSelector call from
   * this row.
   */
  private var threadId: String? = null

  override fun setSelected(selected: Boolean) {
    // GONE rather than INVISIBLE, so an unselected row leaves no space for the check icon.
    itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowSelectedIcon).visibility = if (selected) View.VISIBLE else View.GONE
  }

  /**
   * Locking turns off swiping and closes any open swipe, so action buttons revealed earlier are
   * not left showing during selection.
   */
  override fun setSwipeLocked(locked: Boolean) {
    itemView.findViewById<SwipeLayout>(GarbeRenViewIds.messageThreadRowSwipeLayout).isSwipeEnabled = !locked
    if (locked) itemView.findViewById<SwipeLayout>(GarbeRenViewIds.messageThreadRowSwipeLayout).close(true)
  }

  override fun getId(): String? {
    return threadId
  }

  fun bind(messageThread: MessageThread) {
    threadId = messageThread.id

    // Set unread button visibility
    itemView.findViewById<FrameLayout>(GarbeRenViewIds.messageThreadMarkUnreadButtonContainer).visibility = if (messageThread.isRead) View.GONE else View.VISIBLE
    // Closes the swipe and hides the unread dot on screen; unlike the card tap below, this handler
    // does not set messageThread.isRead itself.
    itemView.findViewById<FrameLayout>(GarbeRenViewIds.messageThreadMarkUnreadButtonContainer).setOnClickListener {
      onMessageThreadMarkedRead(messageThread)
      itemView.findViewById<SwipeLayout>(GarbeRenViewIds.messageThreadRowSwipeLayout).close(true)
      itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowUnreadDotImage).visible(false)
    }

    // Removal is left entirely to the callback; the row is neither closed nor hidden here.
    itemView.findViewById<FrameLayout>(GarbeRenViewIds.messageThreadDeleteButtonContainer).setOnClickListener {
      onMessageThreadRemoved(messageThread)
    }

    // Set subject
    itemView.findViewById<TextView>(GarbeRenViewIds.messageThreadRowSubjectText).text = messageThread.subject

    // Set timestamp
    itemView.findViewById<TextView>(GarbeRenViewIds.messageThreadRowTimeText).text =
        DateUtils.getRelativeTimeSpanString(messageThread.createdAt.time, Date().time, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)

    // Set latest message preview text
    itemView.findViewById<TextView>(GarbeRenViewIds.messageThreadLatestMessagePreviewText).text = messageThread.latestMessage

    // Set icon image or avatar image
    val context = itemView.context
    // A type icon wins over the avatar, and only a null icon (null type or "CommunityPost") lets
    // avatarUrl be tried.
    val icon = resolveIcon(context, messageThread.messagableType)
    // Every branch sets both image views, because a recycled holder may still show the previous
    // thread's icon or avatar.
    if (icon != null) {
      itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowIconImage).setImageDrawable(icon)
      itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowIconImage).visible(true)
      itemView.findViewById<CircleImageView>(GarbeRenViewIds.messageThreadRowAvatarImage).visible(false)
    } else if (!TextUtils.isEmpty(messageThread.avatarUrl)) {
      itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowIconImage).visible(false)
      itemView.findViewById<CircleImageView>(GarbeRenViewIds.messageThreadRowAvatarImage).visible(true)
      itemView.findViewById<CircleImageView>(GarbeRenViewIds.messageThreadRowAvatarImage).loadImage(messageThread.avatarUrl)
    } else {
      // No icon and an empty or null avatarUrl leave both images hidden.
      itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowIconImage).visible(false)
      itemView.findViewById<CircleImageView>(GarbeRenViewIds.messageThreadRowAvatarImage).visible(false)
    }

    itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowUnreadDotImage).visible(!messageThread.isRead)
    // The conversation dot shows only for threads with two or more messages; a count of 0 or 1
    // hides it.
    itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowConversationDotImage).visible(messageThread.messageCount > 1)

    // Redone on each bind so a recycled holder matches the selector's current mode and this
    // thread's selection.
    setSwipeLocked(multiSelector.isSelectionActive)
    setSelected(multiSelector.isSelected(threadId))

    itemView.findViewById<CardView>(GarbeRenViewIds.messageThreadRowCard).setOnClickListener {
      // In selection mode the selector and the check icon are flipped together, so they stay in
      // step.
      if (multiSelector.isSelectionActive) {
        val isSelected = multiSelector.isSelected(threadId)
        multiSelector.setSelected(threadId, !isSelected)
        setSelected(!isSelected)
      } else {
        // Opens the thread, then marks it read on the model and hides the dot at once.
        onMessageThreadClicked.invoke(messageThread)
        messageThread.isRead = true
        itemView.findViewById<ImageView>(GarbeRenViewIds.messageThreadRowUnreadDotImage).visible(!messageThread.isRead)
      }
    }

    itemView.findViewById<CardView>(GarbeRenViewIds.messageThreadRowCard).setOnLongClickListener {
      // Starts selection mode with this row selected and consumes the press; once selection is
      // active, it returns false and leaves the press unconsumed.
      if (!multiSelector.isSelectionActive) {
        multiSelector.isSelectionActive = true
        multiSelector.setSelected(threadId, true)
        setSelected(true)
        return@setOnLongClickListener true
      }
      return@setOnLongClickListener false
    }
  }

  /**
   * Null and "CommunityPost" give no drawable, so the avatar path runs; known types get their own
   * icon, and any other string falls back to the generic messages icon.
   */
  @SuppressLint("RestrictedApi")
  private fun resolveIcon(context: Context, type: String?): Drawable? = when (type) {
    null -> null
    "BuildingTile" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_explore)
    "CommunityPost" -> null
    "Deal" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_market)
    "Event" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_reservations_small)
    "MaintenanceRequest" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_maintenance)
    "Package" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_package)
    "Document" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_file)
    "AuthorizedEntrant" -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_authorized_entries_dark)
    else -> AppCompatDrawableManager.get().getDrawable(context, R.drawable.ic_messages)
  }
}
