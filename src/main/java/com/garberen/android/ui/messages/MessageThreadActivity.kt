/*
 * Shows one message thread and lets the user reply to it or start it. onCreate reads the intent
 * extras from the companion factories. It either binds a thread passed in without an id or fetches
 * the thread from the server through loadThread. bindThread fills the adapter and toolbar and
 * wires the reply controls to the thread it was given. sendMessage either creates a new thread,
 * after which bindThread runs again with the server's copy, or appends a reply to the existing
 * one.
 */
package com.garberen.android.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.community.CommunityPostMessageRequest
import com.garberen.android.api.maintenance.MaintenanceMessageRequest
import com.garberen.android.api.messages.MessageThreadRequest
import com.garberen.android.api.messages.MessageThreadStore
import com.garberen.android.api.messages.SendReplyRequest
import com.garberen.android.model.Message
import com.garberen.android.model.MessageThread
import com.garberen.android.model.messagable.CommunityPostMessagable
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.ui.messages.adapter.MessagesAdapter
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.SentryLogger
import com.garberen.onelakeplace.R
import org.json.JSONObject

/**
 * Title, messages and reply controls are all refreshed together by bindThread, which may run more
 * than once during the activity's life.
 */
class MessageThreadActivity : BrandedActivity() {

    override val screenName = "Message Thread"

    /**
     * Holds the displayed messages; scrollToBottom reads its item count, so it must be filled
     * before scrolling.
     */
    private val adapter = MessagesAdapter()

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        setContentView(R.layout.activity_message_thread)

        findViewById<Toolbar>(R.id.basicToolbar).apply {
            setTitle(R.string.title_activity_message_thread_new_message)
            setNavigationOnClickListener(View.OnClickListener { onBackPressed() })
        }

        findViewById<RecyclerView>(R.id.messagesRecycler).also {
            it.adapter = adapter
        }

        // When the list shrinks (e.g. the keyboard opens), keep the newest message in view
        findViewById<RecyclerView>(R.id.messagesRecycler).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                findViewById<RecyclerView>(R.id.messagesRecycler).postDelayed(object : Runnable {
                    override fun run() {
                        scrollToBottom()
                    }
                }, 100L)
            }
        }

        val extras = intent.extras
        // A missing or empty extras bundle is logged and ends the screen before any request is
        // made.
        if (extras == null || extras.isEmpty) {
            SentryLogger.log("MessageThreadActivity received no extras")
            finish()
            return
        }

        // The keys read here must match those written by createIntent and
        // createIntentForMessageId.
        val initialThread = extras.getSerializable("messageThread") as? MessageThread
        val initialThreadId = extras.getString("messageId")

        if (initialThread != null) {
            // A passed thread that already has an id is fetched again from the server, whereas a
            // thread without an id is a draft that is bound as it stands.
            when {
                initialThread.id != null -> loadThread(initialThread.id)
                else -> bindThread(initialThread)
            }
        } else when {
            // With neither extra usable, the activity closes without logging.
            initialThreadId != null -> loadThread(initialThreadId)
            else -> finish()
        }
    }

    private fun clearReplyText() {
        findViewById<EditText>(R.id.replyEditText).setText("")
    }

    private fun getReplyText(): String {
        val editText = findViewById<EditText>(R.id.replyEditText)
        return editText.text.toString()
    }

    private fun scrollToBottom() {
        // With no items this is -1 and the method returns early; with 5 items it scrolls to
        // position 4.
        val lastPosition = adapter.itemCount - 1
        if (lastPosition < 0) return
        findViewById<RecyclerView>(R.id.messagesRecycler).smoothScrollToPosition(lastPosition)
    }

    private fun loadThread(threadId: String) {
        MessageThreadRequest(threadId, object : ApiRequest.ResponseListener {
            override fun onSuccess(jsonResult: JSONObject) {
                // The thread is parsed from the "message_thread" object of the response.
                val messageThread = MessageThread(jsonResult.getJSONObject("message_thread"))

                bindThread(messageThread)
                if (!messageThread.isRead) {
                    // The id is asserted non-null, so a thread parsed without an id would throw
                    // here; for unread threads the store is handed the decrement action.
                    MessageThreadStore.update(messageThread.id!!, DecrementUnreadCount)
                }
            }

            override fun onFailure(statusCode: Int?, errorMessage: String?, request: ApiRequest, jsonError: JSONObject?) {
                // The snackbar stays until dismissed, and its retry action resends the same
                // request object rather than building a new one.
                Snackbar.make(
                    findViewById(R.id.messageThreadCoordinatorLayout),
                    R.string.error_getting_message_thread,
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setAction(R.string.retry, RetryClickListener(request))
                    .setActionTextColor(ContextCompat.getColor(this@MessageThreadActivity, android.R.color.white))
                    .show()
            }
        }).apply {
            // prepare is called before send on this request; the retry path calls only send.
            prepare()
            send()
        }
    }

    private fun bindThread(messageThread: MessageThread) {
        adapter.setMessages(messageThread.messages, messageThread.messagable)
        // Falls back to the new-message title when the thread has no subject.
        findViewById<Toolbar>(R.id.basicToolbar).title = messageThread.subject
                ?: getString(R.string.title_activity_message_thread_new_message)

        when {
            // The input and send button appear only when the thread allows replies and the current
            // user has the "two_way_messaging" feature; otherwise the cannot-reply text is shown.
            messageThread.canReply &&
                    Application.getInstance().currentUser.hasFeature("two_way_messaging") -> {
                findViewById<EditText>(R.id.replyEditText).visibility = View.VISIBLE
                findViewById<Button>(R.id.sendButton).visibility = View.VISIBLE
                findViewById<TextView>(R.id.cannotReplyText).visibility = View.GONE
            }
            else -> {
                findViewById<EditText>(R.id.replyEditText).visibility = View.GONE
                findViewById<Button>(R.id.sendButton).visibility = View.GONE
                findViewById<TextView>(R.id.cannotReplyText).visibility = View.VISIBLE
            }
        }

        // Listeners are attached whenever replies are allowed, even if the feature check above hid
        // the controls; each listener captures this particular thread, so a later bindThread
        // replaces them.
        if (messageThread.canReply) {
            when (messageThread.id) {
                // A thread without an id has not been created yet, so the hint invites starting a
                // conversation.
                null -> findViewById<EditText>(R.id.replyEditText).setHint(R.string.hint_start_conversation_directly)
                else -> findViewById<EditText>(R.id.replyEditText).setHint("")
            }

            findViewById<EditText>(R.id.replyEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    // Only a real key-down event counts as sending; editor actions delivered with
                    // a null KeyEvent fall through and return false.
                    val isSending =
                            (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN)
                    if (isSending) {
                        val replyText = getReplyText()
                        if (!TextUtils.isEmpty(replyText)) {
                            sendMessage(messageThread, replyText)
                            clearReplyText()
                            // Returning true consumes the event only when text was actually sent.
                            return true
                        }
                    }
                    return false
                }
            })

            findViewById<Button>(R.id.sendButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val replyText = getReplyText()

                    // Empty input is ignored, so tapping send with no text does nothing.
                    if (!TextUtils.isEmpty(replyText)) {
                        sendMessage(messageThread, replyText)
                        clearReplyText()
                    }
                }
            })
        }

        scrollToBottom()
    }

    private fun sendMessage(messageThread: MessageThread, replyText: String) {
        // Hides the soft keyboard from whichever view currently has focus, if any.
        currentFocus?.let {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }

        if (messageThread.id == null) {
            // No thread exists yet: start one on the item the thread is about
            when (messageThread.messagableType) {
                "MaintenanceRequest" -> {
                    // The cast assumes the type string matches the messagable's class; a mismatch
                    // throws ClassCastException.
                    val messagable = messageThread.messagable as MaintenanceRequestMessagable
                    MaintenanceMessageRequest(messagable.request, replyText, object: RequestCallback(findViewById(R.id.messageThreadCoordinatorLayout)) {
                        override fun onSuccess(jsonResult: JSONObject) {
                            // Rebinding with the created thread gives later sends a thread id, so
                            // they go through SendReplyRequest instead of creating another thread.
                            bindThread(MessageThread(jsonResult.getJSONObject("message_thread")))
                        }
                    }).send()
                }
                "CommunityPost" -> {
                    CommunityPostMessageRequest(messageThread.messagable as CommunityPostMessagable, replyText, object: RequestCallback(findViewById(R.id.messageThreadCoordinatorLayout)) {
                        override fun onSuccess(jsonResult: JSONObject) {
                            bindThread(MessageThread(jsonResult.getJSONObject("message_thread")))
                        }
                    }).send()
                }
                else -> SentryLogger.log("Unknown messagable type " + messageThread.messagableType, "error")
            }

        } else {
            SendReplyRequest(messageThread, replyText, object: RequestCallback(findViewById(R.id.messageThreadCoordinatorLayout)) {
                override fun onSuccess(jsonResult: JSONObject) {
                    // Only the returned message is appended rather than the whole thread being
                    // reloaded, then the list scrolls to show it.
                    adapter.addMessage(Message(jsonResult.getJSONObject("message")))
                    scrollToBottom()
                }
            }).send()
        }
    }

    /**
     * A singleton function object handed to MessageThreadStore.update; invoking it lowers the
     * current user's unread count by one.
     */
    private object DecrementUnreadCount : () -> Unit {
        override fun invoke(): Unit = decrementUnreadCount()

        private fun decrementUnreadCount() {
            with(Application.getInstance().currentUser) {
                unreadCount -= 1
            }
        }
    }

    /**
     * Keeps the failed request so a tap on the snackbar action sends it again unchanged.
     */
    private class RetryClickListener internal constructor(private val request: ApiRequest) : View.OnClickListener {

        override fun onClick(view: View?) {
            request.send()
        }
    }

    companion object {
        /**
         * Stores the thread under "messageThread" as a Serializable extra, which onCreate reads
         * back with getSerializable.
         */
        fun createIntent(context: Context, messageThread: MessageThread): Intent {
            return Intent(context, MessageThreadActivity::class.java)
                    .putExtra("messageThread", messageThread)
        }

        /**
         * Passes only an id under "messageId", so onCreate always fetches the thread from the
         * server.
         */
        fun createIntentForMessageId(context: Context, messageId: String): Intent {
            return Intent(context, MessageThreadActivity::class.java)
                    .putExtra("messageId", messageId)
        }
    }

}
