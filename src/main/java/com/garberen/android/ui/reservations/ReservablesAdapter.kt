/*
 * Shows reservable spaces and rentables in one RecyclerView list, with an optional logo row at the
 * end. `setItems` replaces both lists and triggers a full rebind. Positions are split by index:
 * all spaces come first, then all rentables, then at most one logo row. `getItemViewType`,
 * `onCreateViewHolder` and `onBindViewHolder` must agree on these view types: 0 for a space, 1 for
 * a rentable, 2 for the logo. Clicks on a space row go through the holder's stored space to the
 * constructor callback.
 */
package com.garberen.android.ui.reservations

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace
import com.garberen.android.ui.sharedcomponents.MindbodyLogoViewHolder
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.onelakeplace.R
import java.text.DecimalFormat

class ReservablesAdapter(
    private val onReservableSpaceClick: (ReservableSpace) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set whenever the reservable spaces or rentables change.
     */
    private var reservableSpaces: List<ReservableSpace> = listOf()
    /**
     * Rentables are shown after all reservable spaces, so each rentable's adapter position is
     * offset by `reservableSpaces.size`.
     */
    private var rentables: List<Rentable> = listOf()

    /**
     * Returns the number of items in the adapter.
     */
    override fun getItemCount(): Int {
        // If there are any spaces that need logos, add one more row.
        val numReservableHeaders = if (reservableSpaces.any { it.needsHeader }) 1 else 0
        // For example, with 3 spaces, 2 rentables and at least one space needing a header, the
        // count is 6, and position 5 is the logo row.
        return reservableSpaces.size + rentables.size + numReservableHeaders
    }

    /**
     * Maps positions to types by the list sizes. With 3 spaces and 2 rentables, positions 0 to 2
     * give 0, positions 3 and 4 give 1, and position 5 gives 2. The logo row is only reached when
     * `getItemCount` included it.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position < reservableSpaces.size -> 0
            position < reservableSpaces.size + rentables.size -> 1
            else -> 2
        }
    }

    /**
     * Binds a reservable space or a rentable to its row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class, chosen by `onCreateViewHolder` from the view type, decides which
        // list is read. The `require` checks fail fast if the type and position ever disagree.
        when (holder) {
            is ReservableSpaceViewHolder -> {
                require(position < reservableSpaces.size) { "Position is not within expected bounds" }
                holder.bind(reservableSpaces[position])
            }

            is RentableViewHolder -> {
                require(position >= reservableSpaces.size) { "Position is not within expected bounds" }
                // Subtracts the space count to index into rentables. With 3 spaces, position 4
                // binds `rentables[1]`.
                holder.bind(rentables[position - reservableSpaces.size])
            }

            else -> { /* nothing to bind */
            }
        }
    }

    /**
     * Creates a row for the given view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> ReservableSpaceViewHolder(parent.inflate(R.layout.row_reservable_space))
            1 -> RentableViewHolder(parent.inflate(R.layout.row_rentable))
            2 -> MindbodyLogoViewHolder.create(parent)
            else -> throw IllegalArgumentException("Unknown view type $viewType")
        }
    }

    /**
     * Both lists are replaced together before notifying, so `getItemCount` and `getItemViewType`
     * never see one list updated and the other stale.
     */
    fun setItems(reservableSpaces: List<ReservableSpace>, rentables: List<Rentable>) {
        this.reservableSpaces = reservableSpaces
        this.rentables = rentables
        notifyDataSetChanged()
    }

    /**
     * It is an inner class so its click listener can reach the adapter's `onReservableSpaceClick`
     * callback.
     */
    inner class ReservableSpaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Stays null until the first `bind`, so a click before then does nothing.
         */
        private var reservableSpace: ReservableSpace? = null

        init {
            itemView.setOnClickListener {
                reservableSpace?.let { onReservableSpaceClick(it) }
            }
        }

        /**
         * Gives this reservable space row its data.
         */
        fun bind(reservableSpace: ReservableSpace) {
            // The view holder needs to know about the reservable space to communicate with its
            // parent on click.
            this.reservableSpace = reservableSpace

            with(itemView) {
                // Name
                findViewById<TextView>(GarbeRenViewIds.rowReservableSpaceName).text = reservableSpace.name

                // Image
                findViewById<ImageView>(GarbeRenViewIds.rowReservableSpaceImage).apply {
                    val imageUrl = reservableSpace.imageUrl
                    visibility = if (imageUrl == null) View.GONE else View.VISIBLE

                    // Recycled rows may still show an earlier space's image. Clearing it with
                    // resource 0 and returning early avoids a load when there is no URL.
                    if (imageUrl == null) {
                        setImageResource(0)
                        return@apply
                    }

                    loadImage(imageUrl)
                }

                // Description
                findViewById<TextView>(GarbeRenViewIds.rowReservableSpaceDescription).apply {
                    // The text is still assigned when hidden, so a recycled row never keeps an old
                    // description.
                    visibility = if (reservableSpace.description.isNullOrBlank()) View.GONE else View.VISIBLE
                    text = reservableSpace.description
                }

                // Maximum reservation time
                findViewById<Group>(GarbeRenViewIds.rowReservableSpaceMaximumReservationTimeGroup).apply {
                    val maximumReservationTime = reservableSpace.maximumReservationTime
                    visibility = if (maximumReservationTime == null) View.GONE else View.VISIBLE

                    // When there is no limit, the group is hidden and the time text is left
                    // unchanged, since it cannot be seen.
                    if (maximumReservationTime == null) {
                        return@apply
                    }

                    // With the default pattern and no forced separator, a whole number of hours
                    // prints without a decimal point, and a fractional value such as 1.5 prints as
                    // "1.5".
                    val decimalFormat = DecimalFormat().apply { isDecimalSeparatorAlwaysShown = false }

                    val text = itemView.context.getString(
                        R.string.formatted_maximum_reservation_time_hours,
                        decimalFormat.format(maximumReservationTime)
                    )

                    // The time text is a sibling of the group, so look it up from the row.
                    itemView.findViewById<TextView>(GarbeRenViewIds.rowReservableSpaceMaximumReservationTime).text = text
                }

                // Select/call staff image
                if (reservableSpace.requiresStaffContact) {
                    // Both branches set the icon, the content description and the contact text
                    // visibility, so a recycled row never keeps the other branch's state.
                    findViewById<ImageView>(GarbeRenViewIds.rowReservableSpaceSelectIcon).run {
                        setImageResource(R.drawable.md_phone)
                        contentDescription =
                            context.getString(R.string.content_description_reservable_space_call_staff_icon)
                    }
                    findViewById<TextView>(GarbeRenViewIds.rowReservableSpaceContactStaffText).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(GarbeRenViewIds.rowReservableSpaceSelectIcon).run {
                        setImageResource(R.drawable.md_angle_right)
                        contentDescription =
                            context.getString(R.string.content_description_reservable_space_select_this_icon)
                    }
                    findViewById<TextView>(GarbeRenViewIds.rowReservableSpaceContactStaffText).visibility = View.GONE
                }

                // Billable image
                findViewById<ImageView>(GarbeRenViewIds.rowReservableSpaceViewBillableIcon).visibility =
                    if (reservableSpace.isBillable) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Rentable rows get no click listener, so only reservable spaces reach the adapter's callback.
     */
    inner class RentableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(rentable: Rentable) {
            // For example, 2 available out of 5 total shows "2 of 5 available for rental."
            with(itemView) {
                // Name
                findViewById<TextView>(GarbeRenViewIds.rowRentableName).text = rentable.name
                // Description
                findViewById<TextView>(GarbeRenViewIds.rowRentableDescription).text = rentable.description
                // Instructions
                findViewById<TextView>(GarbeRenViewIds.rowRentableInstructions).text = rentable.instructions
                // Availability
                findViewById<TextView>(GarbeRenViewIds.rowRentableAvailability).text = String.format(
                    "%d of %d available for rental.",
                    rentable.availableCount,
                    rentable.totalCount
                )
            }
        }
    }
}
