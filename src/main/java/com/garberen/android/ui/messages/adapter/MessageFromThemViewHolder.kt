/*
 * Shows a message from the other party, rendering its HTML body with clickable links and an
 * optional relative timestamp. The adapter decides whether the timestamp is visible, while the
 * text is always formatted relative to the device's current time.
 */
package com.garberen.android.ui.messages.adapter

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.Message
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.visible
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import org.sufficientlysecure.htmltextview.HtmlTextView
import java.util.Date

internal class MessageFromThemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val linkClickHandler = MessageFromThemLinkListener

    fun bindMessageFromThem(message: Message, showTimestamp: Boolean) {
        itemView.findViewById<HtmlTextView>(GarbeRenViewIds.messageFromThemText).let {
            it.setHtml(message.body)
            // Links in the rendered HTML go to the shared listener, which opens them with
            // CustomTabLauncher.
            BetterLinkMovementMethod.linkifyHtml(it).setOnLinkClickListener(linkClickHandler)

        }

        itemView.findViewById<TextView>(GarbeRenViewIds.messageFromThemSentAtText).visible(showTimestamp)

        // Unlike the sent-message holder, this does not clamp createdAt, so a time ahead of the
        // device clock is formatted as a future span. Minutes are the smallest unit shown.
        val dateString = DateUtils.getRelativeTimeSpanString(
                message.createdAt.time,
                Date().time,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
        )

        itemView.findViewById<TextView>(GarbeRenViewIds.messageFromThemSentAtText).text = dateString
    }

    /**
     * This is a stateless singleton shared by every holder. Returning true marks the link click as
     * handled.
     */
    private object MessageFromThemLinkListener : BetterLinkMovementMethod.OnLinkClickListener {
        override fun onClick(view: TextView, url: String): Boolean {
            CustomTabLauncher.openUrl(url, view.context)

            return true
        }
    }
}
