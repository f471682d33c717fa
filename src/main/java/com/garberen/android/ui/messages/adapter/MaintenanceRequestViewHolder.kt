/*
 * Fills a maintenance request card with an image, a status line, a summary, a category and one
 * last line whose content depends on whether the resident must be present. Each bind rewrites
 * every text and visibility, so a recycled card keeps nothing from the request it showed before.
 */
package com.garberen.android.ui.messages.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.util.SentryLogger
import com.garberen.android.util.loadImage
import com.garberen.android.util.visible
import com.garberen.onelakeplace.R

internal class MaintenanceRequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindMaintenanceRequest(maintenanceRequestMessagable: MaintenanceRequestMessagable) {
        val imageView = itemView.findViewById<ImageView>(GarbeRenViewIds.messagableMaintenanceRequestImage)
        // The image is hidden when the URL is null or empty, but loadImage is still called in both
        // cases.
        imageView.visible(!maintenanceRequestMessagable.imageUrl.isNullOrEmpty())
        itemView.findViewById<ImageView>(GarbeRenViewIds.messagableMaintenanceRequestImage).loadImage(maintenanceRequestMessagable.imageUrl)

        // Only the exact lowercase strings "new", "open" and "closed" map to localized labels. Any
        // other status is logged as an error and shown as "-".
        val statusText = when (maintenanceRequestMessagable.status) {
            "new" -> itemView.context.getString(R.string.messagable_maintenance_request_status_new)
            "open" -> itemView.context.getString(R.string.messagable_maintenance_request_status_open)
            "closed" -> itemView.context.getString(R.string.messagable_maintenance_request_status_closed)
            else -> {
                SentryLogger.log("Unknown maintenance request status: ${maintenanceRequestMessagable.status}", "error")
                "-"
            }
        }

        // The chosen status label is inserted into the card's info format string.
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableMaintenanceRequestInfoText).text =
                itemView.context.getString(R.string.messagable_maintenance_request_card_info, statusText)
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableMaintenanceRequestSummaryText).text = maintenanceRequestMessagable.summary

        val category = maintenanceRequestMessagable.category
        // The category row is hidden when the category is null or empty, and its text is set in
        // either case.
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableMaintenanceRequestCategoryText).visible(!category.isNullOrEmpty())
        itemView.findViewById<TextView>(GarbeRenViewIds.messagableMaintenanceRequestCategoryText).text = category

        // When residentRequired is true, the line shows the availability inserted into a format
        // string. Otherwise it shows the address of the current building, which is read from the
        // Application singleton at bind time.
        val specificInfo = if (maintenanceRequestMessagable.residentRequired) {
            itemView.context.getString(
                R.string.messagable_maintenance_request_resident_availability,
                maintenanceRequestMessagable.availability
            )
        } else {
            Application.getInstance().currentBuilding.address
        }

        itemView.findViewById<TextView>(GarbeRenViewIds.messagableMaintenanceRequestResidentRequiredText).text = specificInfo
    }
}
