/*
 * Builds a reservations card inside the given layout and fills it with one row per reservation,
 * followed by one row per checked-out rentable. Reservation rows are tappable and open a dialog
 * with two actions: hand the event to a calendar editor through an edit intent, or send a delete
 * request whose success removes that row. Rentable rows are display-only. The caller supplies the
 * add-button action, and the add button is hidden only when both lists are empty.
 */
package com.garberen.android.ui.home.myunit.cards

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.reservation.ReservationDeleteRequest
import com.garberen.android.model.Reservation
import com.garberen.android.model.UserRentable
import com.garberen.android.util.Util
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import org.json.JSONObject

object ReservationsCard {
    /**
     * Rows are added in list order, reservations first, so the card's row order mirrors the order
     * of the inputs.
     */
    fun addReservationsCard(
        reservations: List<Reservation>,
        userRentables: List<UserRentable>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        //Set up the card
        val reservationsCardView = MyUnitCardFactory.createCard(
            containerLayout = linearLayout,
            titleId = R.string.my_unit_card_title_reservations,
            emptyTextResource = R.string.my_unit_card_empty_text_reservations,
            cardBackground = R.drawable.card_background_reservations,
            addClickListener = onAddClick,
            hideAddButton = reservations.isEmpty() && userRentables.isEmpty()
        )
        linearLayout.addView(reservationsCardView)

        //Add dynamic content to the card
        for (reservation in reservations) {
            val titleText: String = reservation.title
            // Multi-day reservations show a start-to-end range; single-day ones show only the
            // start date, so their end time is never displayed.
            val detailText: String = if (reservation.isMultiDay()) {
                Util.formatDateRange(reservation.startsAt, reservation.endsAt)
            } else {
                Util.formatDate(reservation.startsAt)
            }

            val cardRow = CardRowFactory.createRow(
                rowLayout = reservationsCardView.findViewById(GarbeRenViewIds.myUnitCardRowLayout),
                primaryText = titleText,
                detailText = detailText,
                iconResource = R.drawable.ic_reservations_small,
                onRowClick = { removeRow ->
                    // Tapping the row opens the reservation options; removeRow drops it after a delete
                    showReservationOptions(reservationsCardView.context, reservation, removeRow)
                }
            )
            reservationsCardView.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout).addView(cardRow)
        }

        //User rentables
        for (userRentable in userRentables) {
            // This is plain concatenation, so a name "Kayak" with unit number 4 reads "Kayak 4".
            val titleText = userRentable.name + " " + userRentable.unitNumber
            val detailText = Util.formatCheckedOut(userRentable.checkedOutAt)
            // No onRowClick is passed here, so rentable rows never open the options dialog.
            val cardRow = CardRowFactory.createRow(
                rowLayout = reservationsCardView.findViewById(GarbeRenViewIds.myUnitCardRowLayout),
                primaryText = titleText,
                detailText = detailText,
                iconResource = R.drawable.ic_reservations_small,
                replaceIconWithProgressBar = false
            )
            reservationsCardView.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout).addView(cardRow)
        }
    }

    private fun showReservationOptions(context: Context, reservation: Reservation, onRowRemoved: () -> Unit) {
        val dialog = MaterialDialog(context)
        dialog.title(text = reservation.title)

        // The chosen index follows the order of the string array entries: 0 edits, 1 deletes, and
        // any other index does nothing.
        dialog.listItems(
            res = R.array.my_unit_reservation_options
        ) { _, index, _ ->
            if (index == 0) {
                // Edit
                val editIntent = Intent(Intent.ACTION_EDIT)
                // The calendar event MIME type plus the allDay, beginTime, endTime and title
                // extras let a calendar app prefill an event, with times given as timeInMillis
                // values of the reservation's start and end.
                editIntent.type = "vnd.android.cursor.item/event"
                editIntent.putExtra("allDay", false)
                editIntent.putExtra("beginTime", reservation.startsAt.timeInMillis)
                editIntent.putExtra("endTime", reservation.endsAt.timeInMillis)
                editIntent.putExtra("title", reservation.title)
                ContextCompat.startActivity(context, editIntent, null)
            }
            else if (index == 1) {
                // Delete
                val reservationDeleteRequest =
                    ReservationDeleteRequest(reservation.id, object : ApiRequest.ResponseListener {
                        override fun onSuccess(jsonResult: JSONObject) {
                            context.toast(R.string.message_my_unit_reservation_delete_success, Toast.LENGTH_SHORT)
                            // The row is removed only after the request reports success; on
                            // failure the row stays and only a toast is shown.
                            onRowRemoved()
                        }

                        override fun onFailure(
                            statusCode: Int?,
                            message: String?,
                            failedRequest: ApiRequest,
                            jsonObject: JSONObject?
                        ) {
                            context.toast(R.string.message_delete_action_failure, Toast.LENGTH_SHORT)
                        }
                    })
                // The outcome is reported only through the listener callbacks above.
                reservationDeleteRequest.send()
            }
        }

        dialog.show()
    }
}
