/*
 * Lists message threads from the server in a RecyclerView and updates that list locally as each
 * request succeeds. The threads field is the single source that the adapter, the menu actions and
 * the no-threads text all read. MultiSelector holds selected thread ids and is given showMenu as
 * its callback, which swaps the toolbar menu and rebinds rows. Each request's callback is built on
 * messagesContainer.
 */
package com.garberen.android.ui.messages

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.messages.DeleteThreadRequest
import com.garberen.android.api.messages.MarkThreadReadRequest
import com.garberen.android.api.messages.MessageThreadsRequest
import com.garberen.android.base.NavDrawerActivity
import com.garberen.android.model.MessageThread
import com.garberen.android.ui.home.messages.MessageThreadViewHolder
import com.garberen.android.util.inflate
import com.garberen.android.util.selection.MultiSelector
import com.garberen.android.util.visible
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_messages.*
import kotlinx.android.synthetic.main.view_nav_drawer_app_bar.*
import org.json.JSONObject

/**
 * The inbox: the user's threads, reloaded each time the screen shows. A tap opens a thread and
 * "add" writes a new message. A swipe marks a thread read or removes it from the inbox; a long press
 * starts a selection, whose actions do the same to the selected threads and end it.
 */
class MessagesActivity : NavDrawerActivity() {

    override val screenName = "Messages"

    private val multiSelector = MultiSelector<String> { showMenu() }

    private var threads = emptyList<MessageThread>()

    /**
     * Every row gets the selector and three actions for its own thread: open it, mark it read, or
     * remove it.
     */
    private val adapter = object : RecyclerView.Adapter<MessageThreadViewHolder>() {
        override fun getItemCount() = threads.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageThreadViewHolder(
            parent.inflate(R.layout.row_message_thread),
            multiSelector,
            { startActivity(MessageThreadActivity.createIntent(this@MessagesActivity, it)) },
            { markRead(listOf(it)) },
            { remove(listOf(it)) }
        )

        override fun onBindViewHolder(holder: MessageThreadViewHolder, position: Int) = holder.bind(threads[position])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        // Called once before any selection, so the toolbar starts with the plain menu.
        showMenu()
        navDrawerToolbar.setOnMenuItemClickListener {
            // Computed on every menu click, but used only by mark-read and archive.
            val selected = threads.filter { thread -> multiSelector.isSelected(thread.id) }
            when (it.itemId) {
                R.id.messagesMenuAdd -> startActivity(NewMessageActivity.createIntent(this))
                R.id.messagesMultiSelectSelectAll -> {
                    threads.forEach { thread -> multiSelector.setSelected(thread.id, true) }
                    // Notifies the adapter so every row rebinds with its new selected state.
                    adapter.notifyDataSetChanged()
                }
                R.id.messagesMultiSelectMarkAsRead -> {
                    markRead(selected)
                    // The selection ends as soon as the requests are sent, before any reply
                    // arrives.
                    multiSelector.isSelectionActive = false
                }
                R.id.messagesMultiSelectArchiveAll -> {
                    remove(selected)
                    multiSelector.isSelectionActive = false
                }
            }
            true
        }
        messageThreadRecycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from a thread or a new message fetches the list
        // again.
        MessageThreadsRequest(object : RequestCallback(messagesContainer) {
            override fun onSuccess(jsonResult: JSONObject) {
                val list = jsonResult.getJSONArray("message_threads")
                // Each element of the message_threads array becomes one MessageThread.
                showThreads((0 until list.length()).map { MessageThread(list.getJSONObject(it)) })
            }
        }).send()
    }

    private fun showThreads(list: List<MessageThread>) {
        threads = list
        adapter.notifyDataSetChanged()
        // The no-threads text shows only when the list is empty.
        messageThreadNoThreadsText.visible(list.isEmpty())
    }

    /** The selection's actions while one is active, else "add"; rows lock their swipe while selecting. */
    private fun showMenu() {
        navDrawerToolbar.menu.clear()
        navDrawerToolbar.inflateMenu(if (multiSelector.isSelectionActive) R.menu.menu_messages_multi_select else R.menu.menu_messages)
        adapter.notifyDataSetChanged()
    }

    private fun markRead(list: List<MessageThread>) {
        list.forEach { thread ->
            MarkThreadReadRequest(thread.id!!, object : RequestCallback(messagesContainer) {
                override fun onSuccess(jsonResult: JSONObject) {
                    thread.isRead = true
                    adapter.notifyDataSetChanged()
                }
            }).send()
        }
    }

    private fun remove(list: List<MessageThread>) {
        list.forEach { thread ->
            DeleteThreadRequest(thread.id!!, object : RequestCallback(messagesContainer) {
                // Subtracts from the list current when the reply arrives, not the list at send
                // time, so when several replies come back each one keeps the removals made before
                // it.
                override fun onSuccess(jsonResult: JSONObject) = showThreads(threads - thread)
            }).send()
        }
    }

    override fun getContentRoot(): ViewGroup = messagesContainer
}
