/*
 * Feeds a grid of photo thumbnails followed by one extra add-photo tile. The tile always sits at
 * the index equal to the list size, so the count, the item lookup and view creation all branch on
 * that index. A thumbnail loads from its url when one is set, and otherwise from its local file
 * path.
 */
package com.garberen.android.ui.moveinreport

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R
import java.io.File

class AttachmentGridAdapter(private val itemAttachments: List<Attachment>, val onAddPhoto: () -> Unit) : BaseAdapter() {

    /**
     * Each secondary constructor fills exactly one of url and file, and the file is marked
     * transient so Java serialization leaves it out.
     */
    data class Attachment(val id: String, val url: String?, @Transient val file: File?) {
        constructor(id: String, url: String) : this(id, url, null)
        constructor(id: String, file: File) : this(id, null, file)
    }

    /**
     * One more than the list for the add tile, so an empty list still gives a count of 1.
     */
    override fun getCount() = itemAttachments.size + 1

    override fun getItemId(position: Int): Long = 0

    override fun getItem(position: Int): Any? {
        return if (position < itemAttachments.size) {
            itemAttachments[position].id
        } else {
            ""
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
        if (position == itemAttachments.size) {
            val addPhotoView = parent.inflate(R.layout.move_in_report_add_photo)
            addPhotoView.setOnClickListener { onAddPhoto() }
            return addPhotoView
        }

        // A recycled view is reused only when it is an ImageView, so an add tile is never reused
        // as a thumbnail.
        val imageView = if (convertView is ImageView) {
            convertView
        } else {
            val gridItem = parent.inflate(R.layout.move_in_report_attachment_image)
            gridItem.findViewById<ImageView>(GarbeRenViewIds.moveInReportAttachmentImage)
        }


        itemAttachments[position].let { attachment ->
            if (attachment.url != null) {
                imageView.loadImage(attachment.url)
            } else if (attachment.file != null) {
                imageView.loadImage(attachment.file.absolutePath)
            }

        }

        return imageView
    }
}
