/*
 * Shows a message the user sent, rendering its HTML body with clickable links and an optional
 * relative timestamp. The adapter passes the showTimestamp flag, which only toggles the
 * timestamp's visibility; the timestamp text is formatted on every bind.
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

internal class MessageFromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val linkClickHandler = MessageFromMeLinkListener

    fun bindMessageFromMe(message: Message, showTimestamp: Boolean) {
        itemView.findViewById<HtmlTextView>(GarbeRenViewIds.messageFromMeText).let {
            it.setHtml(message.body)
            // Links in the rendered HTML go to the shared listener, which opens them with
            // CustomTabLauncher.
            BetterLinkMovementMethod.linkifyHtml(it).setOnLinkClickListener(linkClickHandler)
        }

        itemView.findViewById<TextView>(GarbeRenViewIds.messageFromMeSentAtText).visible(showTimestamp)

        // Never allow a timestamp to be in the future
        val now = Date().time
        val then = message.createdAt.time

        // A send time later than the device clock is clamped to now, so it never reads as a future
        // span. For example, then = now + 5000 ms is formatted as now. MINUTE_IN_MILLIS makes
        // minutes the smallest unit shown.
        val dateString = DateUtils.getRelativeTimeSpanString(
            if (then > now) now else then,
            now,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_ALL
        )

        itemView.findViewById<TextView>(GarbeRenViewIds.messageFromMeSentAtText).text = dateString
    }

    /**
     * This is a stateless singleton shared by every holder. Returning true marks the link click as
     * handled.
     */
    private object MessageFromMeLinkListener : BetterLinkMovementMethod.OnLinkClickListener {
        override fun onClick(view: TextView, url: String): Boolean {
            CustomTabLauncher.openUrl(url, view.context)

            return true
        }
    }
}
