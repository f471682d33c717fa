/*
 * Shows community posts as rows in a RecyclerView and routes each row's actions by whether the
 * post is the user's own. The items setter replaces the whole list and redraws every row, so both
 * the caller and the delete path update the screen by assigning a new list. onCreateViewHolder
 * prepares each new row once, and onBindViewHolder refills it for whichever post it now shows.
 * Reply and conversation taps go to the two constructor callbacks. Deletion stays inside the
 * adapter: a confirmation dialog sends a delete request, and a success filters the post out of
 * items.
 */
package com.garberen.android.ui.home.bulletin

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.requests.DeleteBulletinRequest
import com.garberen.android.model.messagable.CommunityPostMessagable
import com.garberen.android.util.getThemedColor
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.android.util.visible
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

class BulletinAdapter(
        private val onReplyClick: (CommunityPostMessagable) -> Unit,
        private val onConversationClick: (CommunityPostMessagable) -> Unit
) : RecyclerView.Adapter<BulletinAdapter.BulletinViewHolder>() {
    /**
     * Any assignment, including the filtered list after a delete, triggers notifyDataSetChanged,
     * so every visible row is rebound rather than only the changed one.
     */
    var items : List<CommunityPostMessagable> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * The reply icon is tinted here rather than in onBindViewHolder, so each created row does it
     * once and recycled rows keep it; if the drawable lookup returns null, the button simply gets
     * no left icon.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BulletinViewHolder {
        val view = parent.inflate(R.layout.row_community_post)
        val holder = BulletinViewHolder(view)

        // Tint the Reply Drawable with the primary color
        val drawable = AppCompatResources.getDrawable(parent.context, R.drawable.ic_reply_black_24dp)
        val tintColor = parent.context.getThemedColor(R.attr.colorPrimary)
        drawable?.setTint(tintColor)
        view.findViewById<Button>(GarbeRenViewIds.communityPostReplyButton).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

        return holder
    }

    /**
     * Rows are recycled, so every view that differs between posts is set on each bind; where a
     * listener is left over from an earlier post, that view is hidden in the current branch.
     */
    override fun onBindViewHolder(holder: BulletinViewHolder, position: Int) {
        // Retrieve Message
        val message = items[position]

        // Create a View reference for convenience
        val view = holder.itemView

        // Update User Avatar
        val avatar = view.findViewById<CircleImageView>(GarbeRenViewIds.communityPostUserAvatar)
        avatar.loadImage(message.avatarUrl)

        // Update General Message Data
        view.findViewById<TextView>(GarbeRenViewIds.communityPostFrom).text = message.fromName
        view.findViewById<TextView>(GarbeRenViewIds.communityPostSubject).text = message.subject
        view.findViewById<TextView>(GarbeRenViewIds.communityPostDescription).text = message.description
        view.findViewById<TextView>(GarbeRenViewIds.communityPostCreatedAt).text = message.createdAt

        // Update Image
        if (message.hasImage) {
            val imageElem = view.findViewById<ImageView>(GarbeRenViewIds.communityPostImage)
            imageElem.visibility = View.VISIBLE
            imageElem.loadImage(message.imageUrl)

            imageElem.setOnClickListener {
                // The full-screen dialog is not cancelable, so the back button does not close it
                // and only a tap on the enlarged image dismisses it.
                val dialog = Dialog(view.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                dialog.setContentView(R.layout.fullscreen_image_view_layout)

                val image = dialog.findViewById<ImageView>(R.id.fullscreenPhoto)
                image.loadImage(message.imageUrl)
                image.setOnClickListener { dialog.dismiss() }

                dialog.show()
            }
        } else {
            view.findViewById<ImageView>(GarbeRenViewIds.communityPostImage).visibility = View.GONE
        }

        // Handle Options Button visibility
        view.findViewById<ImageButton>(GarbeRenViewIds.communityPostOptionsButton).visible(message.isOwnPost)

        // Reply/Conversation Behavior
        val replyButton = view.findViewById<Button>(GarbeRenViewIds.communityPostReplyButton)
        replyButton.visible(!message.isOwnPost)

        // Interactions: Options Button visible if we sent the message...
        if (message.isOwnPost) {
            // Only own posts can be deleted; the post is removed by its id, not its position.
            view.findViewById<ImageButton>(GarbeRenViewIds.communityPostOptionsButton).setOnClickListener {
                // Show a dialog to delete the message
                showDeleteDialog(view.context, message)
            }
        }
        // Otherwise, show the Reply/Conversation Button
        else {
            // The label and the click action both test conversation for null, so the text always
            // matches the callback that runs.
            replyButton.setText(
                    if (message.conversation == null)
                        R.string.reply
                    else
                        R.string.conversation
            )

            // On Click: Trigger the appropriate callback
            replyButton.setOnClickListener {
                if (message.conversation == null) {
                    onReplyClick(message)
                }
                else {
                    onConversationClick(message)
                }
            }
        }
    }

    /**
     * Cancel only closes the dialog, and only the Delete button sends a request; the listener
     * captures the adapter, so a success filters the items current at that moment and drops every
     * entry with the post's id.
     */
    private fun showDeleteDialog(context: Context, post: CommunityPostMessagable) {
        MaterialDialog(context)
                .message(R.string.bulletin_dialog_delete)
                .negativeButton(R.string.cancel)
                .positiveButton(R.string.delete) {
                    DeleteBulletinRequest(post.id, object : ApiRequest.ResponseListener {
                        override fun onSuccess(jsonResult: JSONObject) {
                            context.toast(R.string.message_community_post_delete_success)

                            // Remove the deleted post
                            items = items.filter { it.id != post.id }
                        }

                        // A failure only shows a toast, so the post stays in the list.
                        override fun onFailure(statusCode: Int?, errorMessage: String?, failedRequest: ApiRequest, jsonObject: JSONObject?) {
                            context.toast(R.string.message_delete_action_failure)
                        }
                    }).send()
                }
                .show()
    }

    /**
     * The holder stores no view references, so onBindViewHolder looks each view up by id on every
     * bind.
     */
    class BulletinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
