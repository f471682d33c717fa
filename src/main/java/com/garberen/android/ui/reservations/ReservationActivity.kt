/*
 * Shows a week calendar of existing bookings for one reservable space passed in the launching
 * intent, and lets the user book a new time slot from it. onCreate reads the space and loads its
 * reservations. Only when loading finishes does it inflate and wire the week view, which then asks
 * onMonthChange for the events of each month. Tapping an empty cell opens a time range picker,
 * whose Reserve button checks the chosen slot with isValidReservation against the loaded list. A
 * valid slot goes either to a payment bottom sheet or straight to submission. The reservations
 * list is shared state: the loader callback fills it, and both event building and validation read
 * it.
 */
package com.garberen.android.ui.reservations

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.google.android.material.snackbar.Snackbar
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.api.requests.ReservationLoader
import com.garberen.android.api.requests.ReservationSubmitter
import com.garberen.android.model.PurchaseOption
import com.garberen.android.model.Reservation
import com.garberen.android.model.ReservableSpace
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsArguments
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsFragment
import com.garberen.android.ui.views.TimeRangePickerDialog
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.getThemedColor
import com.garberen.android.util.toastNetworkError
import com.garberen.onelakeplace.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the week view's month loader, event and empty-cell click listener, and date/time label
 * interpreter, all registered in setUpWeekView.
 */
class ReservationActivity : BrandedActivity(),
    MonthLoader.MonthChangeListener,
    WeekView.EventClickListener,
    WeekView.EmptyViewClickListener,
    DateTimeInterpreter {

	/**
	 * Assigned in onCreate from the intent extra; if the extra is absent the activity finishes,
	 * and any read before assignment throws UninitializedPropertyAccessException.
	 */
	private lateinit var reservableSpace: ReservableSpace

	/**
	 * Captured when the activity is constructed and used only as the "current month" cutoff in
	 * onMonthChange.
	 */
	private val calendar = Calendar.getInstance()
	/**
	 * Replaced wholesale by the loader callback; stays empty until loading completes.
	 */
	private var reservations: List<Reservation> = emptyList()

	/**
	 * Darkens the theme's primary colour by scaling HSV value by 0.75, e.g. a value of 0.8 becomes
	 * 0.6; lazy so the theme is available when first read.
	 */
	private val todayHeaderColor: Int by lazy {
		val primary = this@ReservationActivity.getThemedColor(R.attr.colorPrimary)
		val hsv = FloatArray(3)
		Color.colorToHSV(primary, hsv)
		hsv[2] *= 0.75f
		Color.HSVToColor(hsv)
	}
	private val notMyReservationColor: Int by lazy {
		ContextCompat.getColor(this, R.color.event_gray_background)
	}
	/**
	 * Resolves colorPrimary with reference resolution on and uses the raw resolved data as the
	 * colour for the current user's events.
	 */
	private val myReservationColor: Int by lazy {
		val tv = TypedValue()
		theme.resolveAttribute(R.attr.colorPrimary, tv, true)
        tv.data
	}

	/**
	 * Checks whether a reservation can be made or not.
	 */
	private fun isValidReservation(reservation: Reservation): Boolean {
		// Every check runs even after one fails, so several toasts can appear for one attempt; the
		// result is false if any check failed.
		var success = true
		val startTime = reservation.startsAt
		val endTime = reservation.endsAt
		// Duration is taken from the decimal hour fields.
		val reservationDuration = reservation.endDecimal!! - reservation.startDecimal!!
		// ensure end date is after start date
		if (endTime.timeInMillis < startTime.timeInMillis) {
			Toast.makeText(this, "end time is before start time", Toast.LENGTH_SHORT).show()
			success = false
		}
		// check if bigger than max duration
		val maxDuration = reservableSpace.maximumReservationTime
		// The limit is compared directly against the decimal-hour difference, so a 9.5 to 12.0
		// booking (2.5) fails a maximum of 2.
		if (maxDuration != null && reservationDuration > maxDuration.toDouble()) {
			Toast.makeText(this, "reservation too long", Toast.LENGTH_SHORT).show()
			success = false
		}
		// start time must not be in the past
		if (Calendar.getInstance().compareTo(startTime) > 0) {
			Toast.makeText(this, "start time is in the past", Toast.LENGTH_SHORT).show()
			success = false
		}
		// iterate through each reservation
		for (r in reservations) {
			// check if is a resv on the same day
			if (r.startsAt.get(Calendar.YEAR) == startTime.get(Calendar.YEAR) &&
				r.startsAt.get(Calendar.MONTH) == startTime.get(Calendar.MONTH) &&
				r.startsAt.get(Calendar.DAY_OF_MONTH) == startTime.get(Calendar.DAY_OF_MONTH)) {
				// check if made by the same user
				if (r.userId == reservation.userId) {
					// Only the start day is compared, so a second booking by the same user that
					// day is rejected whatever its times.
					Toast.makeText(this, "you can't create more than one a day", Toast.LENGTH_SHORT).show()
					success = false
				} else {
					// check for overlap
					if ((reservation.startDecimal!! <= r.startDecimal!!
							&& reservation.endDecimal!! <= r.startDecimal!!)
						|| (reservation.startDecimal!! >= r.endDecimal!! && reservation.endDecimal!! >= r.endDecimal!!)) {
						// No conflict
					} else {
						// No conflict only when the new slot ends at or before the other starts,
						// or starts at or after it ends, so touching edges pass: against 10–11, a
						// 11–12 slot passes but 10.5–11.5 fails.
						Toast.makeText(this, "you cannot overlap other reservations", Toast.LENGTH_SHORT).show()
						success = false
					}
				}
			}
		}

		return success
	}

	private fun setUpWeekView() {
		// Inflates the week view layout into parentLayout with attachToRoot true, then looks the
		// WeekView up inside that parent.
		val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		layoutInflater.inflate(
			R.layout.week_view_layout,
			findViewById<CoordinatorLayout>(GarbeRenViewIds.parentLayout),
			true
		)
		val weekView = findViewById<CoordinatorLayout>(GarbeRenViewIds.parentLayout)
			.findViewById<WeekView>(R.id.week_view)
		weekView.setMonthChangeListener(this)
		weekView.setOnEventClickListener(this)
		weekView.setEmptyViewClickListener(this)
		weekView.setDateTimeInterpreter(this)
		weekView.setXScrollingSpeed(0.7f)
		// Scrolls the initial viewport to the space's opening hour.
		weekView.goToHour(reservableSpace.openingHour.toDouble())
		weekView.setTodayHeaderTextColor(todayHeaderColor)
		showFirstTimeHelp()
	}
	
	private fun showFirstTimeHelp() {
		// Keyed by the activity's class simple name and marked before showing, so the indefinite
		// help snackbar appears only on the first visit; its OK action just dismisses it.
		if (!AppPreferences.instance.isPageVisited(this::class.java.simpleName)) {
			AppPreferences.instance.markPageVisited(this::class.java.simpleName)
			Snackbar.make(findViewById<CoordinatorLayout>(GarbeRenViewIds.parentLayout),
				R.string.reservation_first_time_help, Snackbar.LENGTH_INDEFINITE)
				.setAction(android.R.string.ok) { }
				.show()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_reservation)
		supportActionBar?.let {
			it.setDisplayHomeAsUpEnabled(true)
			it.setHomeButtonEnabled(true)
		}

		// The key must match the one written by createIntent.
		intent.extras?.getSerializable("extra_reservable_space")?.let {
			reservableSpace = it as ReservableSpace
			title = reservableSpace.name

			// The week view is set up only in this callback, so the calendar and its click
			// handling exist only after reservations have loaded.
			ReservationLoader.load(reservableSpace, findViewById(GarbeRenViewIds.parentLayout)
			) { retReservations ->
				reservations = retReservations
				setUpWeekView()
			}

			// Remove a payment sheet left over from an earlier instance:
			(supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as? PurchaseOptionsFragment)?.let {
				supportFragmentManager.beginTransaction().run {
					remove(it)
					commit()
				}
			}
			// Returning here skips the finish() that handles a missing space.
			return
		}
		// No reservable space passed in the intent
		finish()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * The payment sheet is shown only when the space both requires and supports payment; otherwise
	 * submission proceeds with no purchase option.
	 */
	private fun onReservationConfirmed(reservation: Reservation) {
		if (reservableSpace.requiresPayment && reservableSpace.isPaymentSupported) {
			showPaymentSheet(reservation)
			return
		}
		submitReservation(reservation)
	}

	override fun onEmptyViewClicked(time: Calendar) {
		val hour = time.get(Calendar.HOUR_OF_DAY)
		// The upper bound is closingHour + 1, exclusive: with opening 8 and closing 20, taps in
		// hours 8 through 20 proceed and hour 21 shows the closed toast.
		if (hour < reservableSpace.openingHour ||
			hour >= (reservableSpace.closingHour + 1)
		) {
			Toast.makeText(this,
				"${reservableSpace.name} is closed at this hour.", Toast.LENGTH_LONG).show()
			return
		}

		// Any existing "dialog" fragment is removed in the same transaction, and the back stack
		// entry lets Back close the picker.
		val transaction = supportFragmentManager.beginTransaction().apply {
            supportFragmentManager.findFragmentByTag("dialog")?.let { remove(it) }
            addToBackStack(null)
		}
		// Defaults to a one-hour slot starting at the tapped hour, bounded from the opening hour
		// to closingHour + 1.
		val dialog = TimeRangePickerDialog.newInstance(hour,
            hour + 1,
			reservableSpace.openingHour,
			reservableSpace.closingHour + 1)
		dialog.setButtonText("Reserve")
		dialog.setPositiveClickListener {
			// Clones keep the tapped cell's date; only hour and minute are replaced from the
			// picker.
			val reservationStartTime = time.clone() as Calendar
			val reservationEndTime = time.clone() as Calendar

			reservationStartTime.set(Calendar.HOUR_OF_DAY, dialog.startHour)
			reservationStartTime.set(Calendar.MINUTE, dialog.startMinute)
			reservationEndTime.set(Calendar.HOUR_OF_DAY, dialog.endHour)
			reservationEndTime.set(Calendar.MINUTE, dialog.endMinute)

			// The user id stored here is what isValidReservation compares for the one-per-day
			// rule.
			val currentUser = Application.getInstance().currentUser
			val newReservation =
				Reservation(reservableSpace, currentUser.id,
                    reservationStartTime, reservationEndTime)
			// The dialog stays open when validation fails so the user can adjust the times.
			// Dismissed first: dismissing pops the dialog's back stack entry and every later one,
			// which would take the payment screen with it.
			if (isValidReservation(newReservation)) {
					dialog.dismiss()
					onReservationConfirmed(newReservation)
			}
		}
		dialog.show(transaction, "dialog")
	}

	@SuppressLint("SimpleDateFormat")
	override fun onMonthChange(year: Int, month: Int): MutableList<WeekViewEvent> {
        val returnEvents = mutableListOf<WeekViewEvent>()
		// months before the current one are not shown
		if (year < calendar.get(Calendar.YEAR) ||
			(year == calendar.get(Calendar.YEAR) && month-1 < calendar.get(Calendar.MONTH))) {
			return returnEvents
		}
        for (r in reservations) {
            // A reservation is included by its start year but its end month.
            if (r.startsAt.get(Calendar.YEAR) == year &&
                r.endsAt.get(Calendar.MONTH) == month-1) {
                // Every event gets id 0 and an empty name that is overwritten below; event clicks
                // do nothing with them.
                val event = WeekViewEvent(0, "", r.startsAt, r.endsAt)
                // Lowercased US "h:mma" gives labels such as "9:30am".
                val sdf = SimpleDateFormat("h:mma", Locale.US)
				val formattedStartTime = sdf.format(r.startsAt.time).toLowerCase()
				val formattedEndTime = sdf.format(r.endsAt.time).toLowerCase()
				val formattedEvent =
					getString(R.string.formatted_reservation_event_title,
                        formattedStartTime, formattedEndTime)
				event.name = formattedEvent
                val currentUser = Application.getInstance().currentUser
                if (r.userId == currentUser.id) {
                    event.color = myReservationColor
                } else {
                    event.color = notMyReservationColor
                }
                returnEvents.add(event)
            }
        }
        return returnEvents
	}

	/**
	 * Shows payment bottom sheet.
	 */
	@SuppressLint("SimpleDateFormat")
	private fun showPaymentSheet(reservation: Reservation) {
		// Uses the default locale and no lowercasing, unlike the event titles, producing full
		// weekday, short month and day, then a start–end time range.
		val dateFormat = SimpleDateFormat("EEEE MMM d")
		val timeFormat = SimpleDateFormat("h:mma")
		val formattedDate = dateFormat.format(reservation.startsAt.time) + ", " +
			timeFormat.format(reservation.startsAt.time) + " - " + timeFormat.format(reservation.endsAt.time)

		val purchaseInfo =
			PurchaseOptionsArguments(
				reservableSpace.purchaseOptions,
				"Reservation Payment",
				R.string.purchase_options_price_display_reservation,
				reservableSpace.name,
				formattedDate,
				null,
				paymentMethod = reservableSpace.completeActionLabel,
				completeAction = R.string.bs_payment_button_reserve
			)

		with(PurchaseOptionsFragment.newInstance(purchaseInfo)) {
			// Picking an option submits the reservation together with that option.
			onPurchaseOptionSelected = {
					purchaseOption -> submitReservation(reservation, purchaseOption)
			}
			val transaction = supportFragmentManager.beginTransaction()
			// This tag is the one onCreate removes on recreation and submitReservation looks up on
			// failure.
			transaction.add(R.id.parentLayout, this,
                "FRAG_TAG_RESERVATION_PAYMENT")
			transaction.addToBackStack("reservation_payment")
			transaction.commit()
		}
	}

	/**
	 * Submit a reservation to the server.
	 */
	private fun submitReservation(reservation: Reservation, purchaseOption: PurchaseOption? = null) {
		// On failure a network error toast is shown, and a payment sheet, if present, is allowed
		// to be cancelled again.
		ReservationSubmitter.submit(reservation, purchaseOption,
            { Application.showMessage(this, R.string.msg_reservation_submitted) },
            { _, errorMessage, _, _ ->
				toastNetworkError(errorMessage, R.string.error_submitting_reservation)
				(supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as? PurchaseOptionsFragment)?.allowPaymentSheetCancel()
		})
	}

	/**
	 * Date intepreter for week view.
	 *
	 * @param date - day of the week to interpret
	 */
	@SuppressLint("SimpleDateFormat")
	override fun interpretDate(date: Calendar): String {
		// Column headers show the abbreviated US weekday followed by month/day without leading
		// zeros.
		val sdf = SimpleDateFormat("E M/d", Locale.US)
		return sdf.format(date.time)
	}

	/**
	 * Twelve-hour labels without am/pm: hour 0 gives "12:00", 9 gives "09:00", 13 gives "01:00".
	 */
	override fun interpretTime(hour: Int) =
        String.format(Locale.US, "%02d:00", if (hour % 12 == 0) 12 else hour % 12)

    override val screenName = "Reservable Spaces Calendar"

	override fun onEventClick(event: WeekViewEvent, eventRect: RectF) {}

	companion object IntentLauncher {
		/**
		 * Stores the space as an extra under the key onCreate reads.
		 */
		fun createIntent(context: Context, reservableSpace: ReservableSpace): Intent {
			return Intent(context, ReservationActivity::class.java).apply {
				putExtra("extra_reservable_space", reservableSpace)
			}
		}
	}
}
