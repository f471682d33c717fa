/*
 * Tests the bulletin board, the inbox and the message thread screens against a test server,
 * checking both what the views show and the JSON the server holds. JUnit builds a new instance for
 * every test, so each test gets a freshly started server from the field initializer and a sign-in
 * plus postsCache reset from init. Tests move between screens with next(), which builds whichever
 * activity the previous one started, using that exact intent. row() waits until a RecyclerView
 * position has a bound view holder. settle() waits for the network client to go idle so that
 * answers are on screen before assertions. stop() shuts the server down after each test.
 */
package com.garberen.android.ui.messages

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garberen.android.Application
import com.garberen.android.TestBackend
import com.garberen.android.api.Api
import com.garberen.android.api.requests.postsCache
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.model.MessageThread
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.ui.home.bulletin.BulletinActivity
import com.garberen.android.ui.home.bulletin.CreateCommunityPostActivity
import com.garberen.onelakeplace.R
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Seed data: u1 has two_way_messaging, an unread_count of 1 and one maintenance request mr1.
     * u2 has no unread_count. Post cp2 belongs to u1 and cp1 to u2. Thread mt1 is a Survey thread
     * that u1 cannot reply to and has not read.
     */
    private val server = TestBackend.start("""{"buildings": [{"id": "b1", "name": "One Lake Place"}],
      "users": [{"id": "u1", "building_id": "b1", "name": "Dana Rivera", "features": ["two_way_messaging"], "unread_count": 1,
          "maintenance_requests": [{"id": "mr1", "summary": "Leaky tap"}]},
        {"id": "u2", "building_id": "b1", "name": "Sam Okafor"}],
      "community_posts": [{"id": "cp1", "user_id": "u2", "subject": "Lost cat", "description": "Grey, answers to Max", "created_at": "May 1"},
        {"id": "cp2", "user_id": "u1", "subject": "Bike for sale", "description": "Barely used", "created_at": "May 2"}],
      "message_threads": [{"id": "mt1", "user_ids": ["u1"], "subject": "Welcome", "messagable_type": "Survey", "can_reply": false,
        "messagable": {"type": "Survey", "id": "s1", "name": "Move-in survey", "expires_on": "June 1"}, "created_at": "2024-05-01T10:00:00Z",
        "unread_by": ["u1"], "messages": [{"body": "Welcome home!", "created_at": "2024-05-01T10:00:00Z", "user_id": "staff"}]}]}""")

    init {
        TestBackend.signIn(server, "u1")
        // postsCache is shared across test instances, so clearing it keeps posts loaded by an
        // earlier test out of this one.
        postsCache.clear()
    }

    /** Waits until no request is under way and its answer has reached the screen. */
    private fun settle() {
        // Api.client exposes an OkHttp dispatcher; the wait ends once no call is executing.
        TestBackend.waitFor { Api.client.dispatcher().runningCallsCount() == 0 }
        // The condition is already true, so this call adds only whatever pass TestBackend.waitFor
        // makes before checking it. That pass is what lets the finished calls' callbacks reach the
        // views.
        TestBackend.waitFor { true }
    }

    @After
    fun stop() = server.stop()

    /**
     * setup() drives the activity through create, start, resume and visible; returning the
     * controller lets tests later pause and resume it to force a reload.
     */
    private fun bulletin(): ActivityController<BulletinActivity> = Robolectric.buildActivity(BulletinActivity::class.java).setup()

    /**
     * Settles first, so the subjects come from the adapter after the latest fetch has been
     * applied.
     */
    private fun BulletinActivity.subjects(): List<String?> {
        settle()
        return adapter.items.map { it.subject }
    }

    /**
     * Rows exist only after layout has bound them. The wait repeats until a holder appears, so the
     * lookup after it finds the same holder.
     */
    private fun RecyclerView.row(position: Int): View {
        TestBackend.waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Uses the exact intent `from` started, so its extras reach the new activity.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    private fun MessageThreadActivity.send(text: String) {
        findViewById<EditText>(R.id.replyEditText).setText(text)
        findViewById<View>(R.id.sendButton).performClick()
        // Settling after the click means the send has completed and the thread view is updated
        // before the caller asserts.
        settle()
    }

    /**
     * Reads the server's live list on each call, so threads created during the test are included.
     */
    private fun threads() = server.list("message_threads").map { it.asJsonObject }

    @Test
    fun bulletinListsMyPostsAndAllPosts() {
        val activity = bulletin().get()
        // The first tab lists only u1's own posts, which here is cp2 alone.
        assertEquals(listOf("Bike for sale"), activity.subjects())
        activity.findViewById<TabLayout>(R.id.navDrawerTabLayout).getTabAt(1)!!.select()
        // Tab 1 lists every post in the building, cp2 followed by cp1.
        assertEquals(listOf("Bike for sale", "Lost cat"), activity.subjects())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bulletinNoPostsLayout).visibility)
    }

    @Test
    fun newPostAppearsOnTheBulletin() {
        val controller = bulletin()
        // The add item is triggered through the toolbar menu directly, which starts the post
        // composer for next() to pick up.
        controller.get().findViewById<Toolbar>(R.id.navDrawerToolbar).menu.performIdentifierAction(R.id.bulletinMenuAdd, 0)
        val create = next(controller.get(), CreateCommunityPostActivity::class.java)
        create.findViewById<EditText>(R.id.newMessageSubjectInput).setText("Book swap")
        create.findViewById<EditText>(R.id.newMessageBodyInput).setText("Saturday in the lobby")
        shadowOf(create).clickMenuItem(R.id.action_post)
        TestBackend.waitFor { create.isFinishing }
        // Pausing and resuming the bulletin makes it fetch again; the new post is expected ahead
        // of the existing one.
        controller.pause().resume()
        assertEquals(listOf("Book swap", "Bike for sale"), controller.get().subjects())
    }

    @Test
    fun ownPostIsDeleted() {
        val activity = bulletin().get()
        activity.subjects()
        // Row 0 is cp2, u1's own post; its options button opens a MaterialDialog whose positive
        // button confirms deletion.
        activity.findViewById<RecyclerView>(R.id.bulletinRecycler).row(0).findViewById<View>(R.id.communityPostOptionsButton).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(emptyList<String>(), activity.subjects())
        // The post is gone from the server as well as from the list.
        assertEquals(null, server.find("community_posts", "cp2"))
    }

    @Test
    fun replyToPostOpensItsThreadAndSendsThenItsConversationOpensIt() {
        val controller = bulletin()
        val activity = controller.get()
        activity.findViewById<TabLayout>(R.id.navDrawerTabLayout).getTabAt(1)!!.select()
        activity.subjects()
        // Row 1 of the all-posts tab is cp1, written by u2.
        activity.findViewById<RecyclerView>(R.id.bulletinRecycler).row(1).findViewById<View>(R.id.communityPostReplyButton).performClick()
        val thread = next(activity, MessageThreadActivity::class.java)
        val messages = thread.findViewById<RecyclerView>(R.id.messagesRecycler)
        // Position 0 of the thread is a header row showing the post the thread is about.
        assertEquals("Lost cat", messages.row(0).findViewById<TextView>(R.id.messagableCommunityPostSubject).text.toString())
        thread.send("Is he grey?")
        assertEquals("Is he grey?", messages.row(1).findViewById<TextView>(R.id.messageFromMeText).text.toString())
        thread.send("With a white paw?")
        // 3 items: the header plus the two messages just sent.
        assertEquals(3, messages.adapter!!.itemCount)
        val stored = threads().single { it["subject"].asString == "Lost cat" }
        assertEquals(2, stored.getAsJsonArray("messages").size())
        // u2 had no unread_count before. After two messages it is 1, so the count went up once for
        // the thread, not once per message.
        assertEquals(1, server.find("users", "u2")["unread_count"].asInt)
        controller.pause().resume()
        activity.subjects()
        val button = activity.findViewById<RecyclerView>(R.id.bulletinRecycler).row(1).findViewById<TextView>(R.id.communityPostReplyButton)
        // Once a thread exists for the post, its reply button reads "Conversation" and reopens
        // that thread with all three rows.
        assertEquals("Conversation", button.text.toString())
        button.performClick()
        val conversation = next(activity, MessageThreadActivity::class.java).findViewById<RecyclerView>(R.id.messagesRecycler)
        TestBackend.waitFor { conversation.adapter!!.itemCount == 3 }
    }

    @Test
    fun firstReplyAppearsInAThreadWithoutHeaderOrMessages() {
        // mt0 has no messagable and no messages, so the thread screen has neither a header row nor
        // earlier messages.
        server.list("message_threads").add(JsonParser.parseString("""{"id": "mt0", "user_ids": ["u1", "u2"], "subject": "Parcel", "can_reply": true,
          "created_at": "2024-04-01T10:00:00Z", "unread_by": [], "messages": []}"""))
        val thread = Robolectric.buildActivity(MessageThreadActivity::class.java, MessageThreadActivity.createIntentForMessageId(getApplicationContext(), "mt0")).setup().get()
        // The title is set from the thread's subject once it has loaded.
        TestBackend.waitFor { thread.findViewById<Toolbar>(R.id.basicToolbar).title == "Parcel" }
        thread.send("Thanks")
        // With no header, the first reply sits at position 0.
        assertEquals("Thanks", thread.findViewById<RecyclerView>(R.id.messagesRecycler).row(0).findViewById<TextView>(R.id.messageFromMeText).text.toString())
    }

    @Test
    fun firstMessageOnMaintenanceRequestStartsItsThread() {
        val request = MaintenanceRequest(summary = "Leaky tap", id = "mr1")
        // The thread is built locally from the request and does not exist on the server until the
        // first message is sent.
        val intent = MessageThreadActivity.createIntent(getApplicationContext(), MessageThread(MaintenanceRequestMessagable.forRequest(request)))
        // The thread travels in the intent as a Serializable, as it does between processes
        val parcel = Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
        val thread = Robolectric.buildActivity(MessageThreadActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
        thread.send("Still dripping")
        val stored = threads().single { it["messagable_type"].asString == "MaintenanceRequest" }
        // Sending creates the thread, and u1's maintenance request is linked to it through
        // message_id.
        assertEquals(stored["id"], server.find("users", "u1").getAsJsonArray("maintenance_requests")[0].asJsonObject["message_id"])
        // The toolbar shows the request's summary as the title.
        assertEquals("Leaky tap", thread.findViewById<Toolbar>(R.id.basicToolbar).title)
    }

    @Test
    fun inboxOpensFromTheMenuListsThreadsAndStartsNewOnes() {
        val bulletin = bulletin().get()
        bulletin.findViewById<View>(R.id.navDrawerToolbarHamburgerLayout).performClick()
        // The hamburger shows a popup menu; its messages item starts the inbox, which is then
        // built from that intent.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.navDrawerMessages, 0)
        val controller = Robolectric.buildActivity(MessagesActivity::class.java, shadowOf(bulletin).nextStartedActivity).setup()
        val inbox = controller.get()
        // Row 0 is mt1, the only thread in the seed data.
        val row = inbox.findViewById<RecyclerView>(R.id.messageThreadRecycler).row(0)
        assertEquals("Welcome", row.findViewById<TextView>(R.id.messageThreadRowSubjectText).text.toString())
        row.findViewById<View>(R.id.messageThreadRowCard).performClick()
        // Opening a thread is checked only by the class of the activity started, not by building
        // it.
        assertEquals(MessageThreadActivity::class.java.name, shadowOf(inbox).nextStartedActivity.component!!.className)
        inbox.findViewById<Toolbar>(R.id.navDrawerToolbar).menu.performIdentifierAction(R.id.messagesMenuAdd, 0)
        val write = next(inbox, NewMessageActivity::class.java)
        write.findViewById<EditText>(R.id.newMessageSubjectInput).setText("Parking")
        write.findViewById<EditText>(R.id.newMessageBodyInput).setText("Is there a spot free?")
        shadowOf(write).clickMenuItem(R.id.action_post)
        TestBackend.waitFor { write.isFinishing }
        controller.pause().resume()
        settle()
        // 2 threads after the reload: mt1 plus the one just written.
        assertEquals(2, inbox.findViewById<RecyclerView>(R.id.messageThreadRecycler).adapter!!.itemCount)
        // The new thread is last in the server list, and its first message carries the body typed
        // in the composer.
        assertEquals("Is there a spot free?", threads().last()["messages"].asJsonArray[0].asJsonObject["body"].asString)
    }

    @Test
    fun inboxSwipesAndSelectionsMarkReadAndDeleteOnTheServer() {
        // mt0 is added unread by u1 with one message from u2, so both threads start with one
        // unread_by entry.
        server.list("message_threads").add(JsonParser.parseString("""{"id": "mt0", "user_ids": ["u1", "u2"], "subject": "Parcel", "can_reply": true,
          "created_at": "2024-04-01T10:00:00Z", "unread_by": ["u1"], "messages": [{"body": "It came", "created_at": "2024-04-01T10:00:00Z", "user_id": "u2"}]}"""))
        val controller = Robolectric.buildActivity(MessagesActivity::class.java).setup()
        val inbox = controller.get()
        val recycler = inbox.findViewById<RecyclerView>(R.id.messageThreadRecycler)
        val menu = inbox.findViewById<Toolbar>(R.id.navDrawerToolbar).menu
        // unreadBy counts unread_by entries; inboxOf tells whether u1 is still among a thread's
        // user_ids.
        fun unreadBy(id: String) = server.find("message_threads", id).getAsJsonArray("unread_by").size()
        fun inboxOf(id: String) = server.find("message_threads", id).getAsJsonArray("user_ids").contains(JsonPrimitive("u1"))
        recycler.row(0).findViewById<View>(R.id.messageThreadMarkUnreadButtonContainer).performClick()
        settle()
        // Only mt0 changed from 1 to 0, so row 0 is mt0 and its button marked it read.
        assertEquals(listOf(1, 0), listOf(unreadBy("mt1"), unreadBy("mt0")))
        // A long click enters multi-select; select-all then marks every row, shown by row 1's
        // selected icon.
        recycler.row(0).findViewById<View>(R.id.messageThreadRowCard).performLongClick()
        menu.performIdentifierAction(R.id.messagesMultiSelectSelectAll, 0)
        assertEquals(View.VISIBLE, recycler.row(1).findViewById<View>(R.id.messageThreadRowSelectedIcon).visibility)
        menu.performIdentifierAction(R.id.messagesMultiSelectMarkAsRead, 0)
        settle()
        // Marking the selection read clears mt1 as well.
        assertEquals(0, unreadBy("mt1"))
        recycler.row(1).findViewById<View>(R.id.messageThreadDeleteButtonContainer).performClick()
        settle()
        // Row 1 is mt1. Its delete button removes u1 from that thread's user_ids and leaves mt0
        // alone.
        assertEquals(listOf(false, true), listOf(inboxOf("mt1"), inboxOf("mt0")))
        recycler.row(0).findViewById<View>(R.id.messageThreadRowCard).performLongClick()
        menu.performIdentifierAction(R.id.messagesMultiSelectArchiveAll, 0)
        settle()
        // Archiving the selection, now only mt0, removes it from u1's inbox too.
        assertEquals(false, inboxOf("mt0"))
        // After the archive action the multi-select item is no longer in the menu.
        assertEquals(null, menu.findItem(R.id.messagesMultiSelectArchiveAll))
        controller.pause().resume()
        settle()
        assertEquals(0, recycler.adapter!!.itemCount)
        // After a reload the list is empty and the no-threads text shows.
        assertEquals(View.VISIBLE, inbox.findViewById<View>(R.id.messageThreadNoThreadsText).visibility)
    }

    @Test
    fun threadWithoutRepliesOffersNoReplyAndIsCountedRead() {
        val intent = MessageThreadActivity.createIntentForMessageId(getApplicationContext(), "mt1")
        val thread = Robolectric.buildActivity(MessageThreadActivity::class.java, intent).setup().get()
        TestBackend.waitFor { thread.findViewById<Toolbar>(R.id.basicToolbar).title == "Welcome" }
        assertEquals(View.GONE, thread.findViewById<View>(R.id.replyEditText).visibility)
        assertEquals(View.GONE, thread.findViewById<View>(R.id.sendButton).visibility)
        assertEquals(View.VISIBLE, thread.findViewById<View>(R.id.cannotReplyText).visibility)
        // Opening mt1 brings the user's unread count from 1 in the seed data to 0.
        assertEquals(0, Application.getInstance().currentUser.unreadCount)
    }
}
