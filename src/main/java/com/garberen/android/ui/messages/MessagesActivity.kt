package com.garberen.android.ui.messages

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.messages.MessageThreadsRequest
import com.garberen.android.base.NavDrawerActivity
import com.garberen.android.model.MessageThread
import com.garberen.android.ui.home.messages.MessageThreadViewHolder
import com.garberen.android.util.inflate
import com.garberen.android.util.selection.MultiSelector
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_messages.*
import kotlinx.android.synthetic.main.view_nav_drawer_app_bar.*
import org.json.JSONObject

/**
 * The inbox: the user's threads, reloaded each time the screen shows. A tap opens a thread and
 * "add" writes a new message. Marking read and removing a row by swipe change only this list.
 */
class MessagesActivity : NavDrawerActivity() {

    override val screenName = "Messages"

    private val multiSelector = MultiSelector<String>()

    private var threads = emptyList<MessageThread>()

    private val adapter = object : RecyclerView.Adapter<MessageThreadViewHolder>() {
        override fun getItemCount() = threads.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageThreadViewHolder(
            parent.inflate(R.layout.row_message_thread),
            multiSelector,
            { startActivity(MessageThreadActivity.createIntent(this@MessagesActivity, it)) },
            { it.isRead = true },
            { showThreads(threads - it) }
        )

        override fun onBindViewHolder(holder: MessageThreadViewHolder, position: Int) = holder.bind(threads[position])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        navDrawerToolbar.inflateMenu(R.menu.menu_messages)
        navDrawerToolbar.setOnMenuItemClickListener {
            startActivity(NewMessageActivity.createIntent(this))
            true
        }
        messageThreadRecycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        MessageThreadsRequest(object : RequestCallback(messagesContainer) {
            override fun onSuccess(jsonResult: JSONObject) {
                val list = jsonResult.getJSONArray("message_threads")
                showThreads((0 until list.length()).map { MessageThread(list.getJSONObject(it)) })
            }
        }).send()
    }

    private fun showThreads(list: List<MessageThread>) {
        threads = list
        adapter.notifyDataSetChanged()
    }

    override fun getContentRoot(): ViewGroup = messagesContainer
}
