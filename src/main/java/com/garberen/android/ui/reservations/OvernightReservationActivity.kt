/*
 * Lets a user book a reservable space for one or more nights, then sends the booking. onCreate
 * reads the space from the intent, builds the start and end date pickers and loads existing
 * reservations. When the reservations arrive, the pickers are rebuilt so that booked days are
 * disabled and the current user's own days are highlighted. Picking a start date fixes a one-night
 * stay and limits which checkout days can be picked; picking an end date extends the stay. The
 * reserve menu item either opens a PurchaseOptionsFragment or calls reserve directly. reserve
 * sends one date per night.
 */
package com.garberen.android.ui.reservations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.garberen.android.Application
import com.garberen.onelakeplace.R.id.basicToolbar
import com.garberen.onelakeplace.R.id.checkinHourText
import com.garberen.onelakeplace.R.id.checkoutHourText
import com.garberen.onelakeplace.R.id.endDateCalendarIcon
import com.garberen.onelakeplace.R.id.endDateInput
import com.garberen.onelakeplace.R.id.startDateCalendarIcon
import com.garberen.onelakeplace.R.id.startDateInput
import com.garberen.android.api.MessageResponse
import com.garberen.android.api.requests.ReservationLoader
import com.garberen.android.api.reservations.ReservationsApi
import com.garberen.android.model.PurchaseOption
import com.garberen.android.model.ReservableSpace
import com.garberen.android.model.Reservation
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsArguments
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsFragment
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.exclusiveRangeTo
import com.garberen.android.util.getThemedColor
import com.garberen.android.util.inclusiveRangeTo
import com.garberen.android.util.sameDayAs
import com.garberen.android.util.setItemsVisibility
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * startDate and endDate hold nights, not checkout days: endDate is the last night slept, and the
 * checkout day shown to the user is the day after it.
 */
class OvernightReservationActivity : BrandedActivity() {

    companion object IntentFactory {

        /**
         * Long.MIN_VALUE under the two state keys marks a date that was never picked, because a
         * Bundle long cannot hold null.
         */
        private const val KEY_EXTRA_RESERVABLE_SPACE = "extra_reservable_space"
        private const val KEY_STATE_START_DATE       = "state_key_start_date"
        private const val KEY_STATE_END_DATE         = "state_key_end_date"

        /**
         * The tag lets onCreate, the reserve callbacks and the back handling find the payment
         * fragment after it has been added.
         */
        private const val FRAG_TAG_RESERVATION_PAYMENT = "FRAG_TAG_RESERVATION_PAYMENT"

        fun createIntent(context: Context, reservableSpace: ReservableSpace) =
                Intent(context, OvernightReservationActivity::class.java).apply {
                    putExtra(KEY_EXTRA_RESERVABLE_SPACE, reservableSpace)
                }

    }

    /**
     * Overrides the screen name declared by BrandedActivity for this screen.
     */
    override val screenName = "Reservable Spaces Overnight"

    private lateinit var reservableSpace: ReservableSpace

    /**
     * The coordinator layout is handed to ReservationLoader.load together with the space.
     */
    private val parentLayout by lazy { findViewById<ViewGroup>(R.id.overnightReservationCoordinatorLayout) }
    private val reservationsApi: ReservationsApi by lazy { ReservationsApi.instance() }

    private val dateFormat = SimpleDateFormat("MMM d, yyyy")

    /**
     * Both dates stay null until a start is picked; reserve and showPaymentFragment return early
     * unless both are set.
     */
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null

    private lateinit var startDatePickerDialog: DatePickerDialog
    private lateinit var endDatePickerDialog: DatePickerDialog

    /**
     * These flags gate the click handlers. The start flag turns true at the end of
     * setupStartDatePicker. The end flag only turns true in applyStartDate, so the end picker
     * cannot open before a start exists.
     */
    private var startDatePickerAvailable = false
    private var endDatePickerAvailable = false

    /**
     * Starts empty so the first setupStartDatePicker call disables and highlights nothing; the
     * loader callback replaces the list.
     */
    private var reservations: List<Reservation> = listOf()

    /**
     * super pops the payment fragment if it is on the back stack. Once the stack is empty, the
     * toolbar items that showPaymentFragment hid are shown again.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (supportFragmentManager.backStackEntryCount == 0) {
            findViewById<Toolbar>(basicToolbar).menu.setItemsVisibility(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overnight_reservation)

        // Without the space extra there is nothing to show, so the activity finishes before any
        // views are wired.
        reservableSpace = intent.extras?.getSerializable(KEY_EXTRA_RESERVABLE_SPACE) as ReservableSpace? ?: run {
            finish()
            return
        }

        findViewById<Toolbar>(basicToolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<Toolbar>(basicToolbar).inflateMenu(R.menu.activity_overnight_reservation)
        // Any menu item click goes to onReserveClicked, and returning true marks the click as
        // handled.
        findViewById<Toolbar>(basicToolbar).setOnMenuItemClickListener { onReserveClicked(); true }
        findViewById<Toolbar>(basicToolbar).title = reservableSpace.name

        findViewById<TextView>(checkinHourText).text = reservableSpace.checkinHour
        findViewById<TextView>(checkoutHourText).text = reservableSpace.checkoutHour

        // The pickers are built here with an empty reservation list so the inputs work at once;
        // the loader callback rebuilds them later with the loaded data.
        setupStartDatePicker()

        loadReservations()

        // Restores dates saved by onSaveInstanceState; any value above the Long.MIN_VALUE sentinel
        // is a real timestamp.
        savedInstanceState?.let {
            val savedStartDateInMillis = it.getLong(KEY_STATE_START_DATE, Long.MIN_VALUE)
            val savedEndDateInMillis = it.getLong(KEY_STATE_END_DATE, Long.MIN_VALUE)
            if (savedStartDateInMillis > Long.MIN_VALUE) {
                startDate = Calendar.getInstance().apply {
                    time = Date(savedStartDateInMillis)
                }
                updateStartDateText()
            }
            if (savedEndDateInMillis > Long.MIN_VALUE) {
                endDate = Calendar.getInstance().apply {
                    time = Date(savedEndDateInMillis)
                }
                updateEndDateText()
            }
        }
        // The reserve item is enabled only when both dates were restored.
        updateReserveButton(startDate != null && endDate != null)
        // A payment fragment restored after recreation would lack the onPurchaseOptionSelected
        // callback that is set only in showPaymentFragment, so it is removed here.
        supportFragmentManager.findFragmentByTag(FRAG_TAG_RESERVATION_PAYMENT)
                ?.let { it as? PurchaseOptionsFragment }
                ?.let {
                    supportFragmentManager.beginTransaction().run {
                        remove(it)
                        commit()
                    }
                }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null date is written as Long.MIN_VALUE, which onCreate reads back as "not picked".
        outState.putLong(KEY_STATE_START_DATE, startDate?.timeInMillis ?: Long.MIN_VALUE)
        outState.putLong(KEY_STATE_END_DATE, endDate?.timeInMillis ?: Long.MIN_VALUE)
        super.onSaveInstanceState(outState)
    }

    private fun loadReservations() {
        ReservationLoader.load(reservableSpace, parentLayout) { reservations ->
            this@OvernightReservationActivity.reservations = reservations
            // Rebuilding the start picker is what applies the loaded reservations as disabled and
            // highlighted days; it also rebuilds the end picker, so a start already picked is
            // applied again to limit its end days.
            setupStartDatePicker()
            if (endDatePickerAvailable) startDate?.let { applyStartDate(it) }
        }
    }

    /**
     * The start picker opens on today and allows days from today up to one year ahead. The days
     * produced by exclusiveRangeTo for every loaded reservation are disabled. The days produced
     * for the current user's reservations are highlighted in both pickers.
     */
    private fun setupStartDatePicker() {
        val nowCalendar = Calendar.getInstance()
        val nowYear = nowCalendar.get(Calendar.YEAR)
        val nowMonth = nowCalendar.get(Calendar.MONTH)
        val nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH)
        val maxCalendar = Calendar.getInstance().apply {
            add(Calendar.YEAR, 1)
        }

        startDatePickerDialog = DatePickerDialog.newInstance(startDateListener, nowYear, nowMonth, nowDay).apply {
            setTitle(this@OvernightReservationActivity.getString(R.string.overnight_reservation_dialog_title_start_date))
            version = DatePickerDialog.Version.VERSION_2
            isThemeDark = true
            accentColor = this@OvernightReservationActivity.getThemedColor(R.attr.colorPrimary)
            minDate = nowCalendar
            maxDate = maxCalendar
        }

        // The lambda sets the flag false, then posts enableStartDatePicker to run 500 ms later. A
        // quick second tap during that time cannot show the dialog twice.
        val startInputAndCalendarIcon: (View) -> Unit = { v ->
            if (startDatePickerAvailable) {
                startDatePickerAvailable = false
                v.postDelayed(enableStartDatePicker, 500L)
                startDatePickerDialog.show(supportFragmentManager, "StartDatePicker")
            }
        }
        findViewById<TextInputEditText>(startDateInput).setOnClickListener(startInputAndCalendarIcon)
        findViewById<ImageView>(startDateCalendarIcon).setOnClickListener(startInputAndCalendarIcon)

        // A fresh end dialog is made here too, so any end limits from an earlier start are dropped
        // until applyStartDate runs again.
        endDatePickerDialog = DatePickerDialog.newInstance(endDateListener, nowYear, nowMonth, nowDay).apply {
            setTitle(this@OvernightReservationActivity.getString(R.string.overnight_reservation_dialog_title_end_date))
            version = DatePickerDialog.Version.VERSION_2
            isThemeDark = true
            accentColor = this@OvernightReservationActivity.getThemedColor(R.attr.colorPrimary)
        }
        val endInputAndCalendarIcon: (View) -> Unit = { v ->
            if (endDatePickerAvailable) {
                endDatePickerAvailable = false
                v.postDelayed(enableEndDatePicker, 500L)
                endDatePickerDialog.show(supportFragmentManager, "EndDatePicker")
            }
        }
        findViewById<TextInputEditText>(endDateInput).setOnClickListener(endInputAndCalendarIcon)
        findViewById<ImageView>(endDateCalendarIcon).setOnClickListener(endInputAndCalendarIcon)

        val currentUserId = Application.getInstance().currentUser.id
        startDatePickerDialog.setDisabledDays(reservations.flatMap { it.startsAt.exclusiveRangeTo(it.endsAt) }.toTypedArray())
        val currentUserReservedDays = reservations.filter { it.userId == currentUserId }
                .flatMap { it.startsAt.exclusiveRangeTo(it.endsAt) }
                .toTypedArray()
        startDatePickerDialog.setHighlightedDays(currentUserReservedDays)
        endDatePickerDialog.setHighlightedDays(currentUserReservedDays)

        // Set last, so the start input responds only once its dialog exists.
        startDatePickerAvailable = true
    }

    /**
     * Replaces the end dialog and rebinds both end views to it. The new dialog highlights the
     * current user's days using inclusiveRangeTo. applyStartDate calls this first and then narrows
     * the dialog.
     */
    private fun setupEndDatePicker() {
        val nowCalendar = Calendar.getInstance()
        val nowYear = nowCalendar.get(Calendar.YEAR)
        val nowMonth = nowCalendar.get(Calendar.MONTH)
        val nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH)
        val maxCalendar = Calendar.getInstance().apply {
            add(Calendar.YEAR, 1)
        }

        endDatePickerDialog = DatePickerDialog.newInstance(endDateListener, nowYear, nowMonth, nowDay).apply {
            setTitle(this@OvernightReservationActivity.getString(R.string.overnight_reservation_dialog_title_end_date))
            version = DatePickerDialog.Version.VERSION_2
            isThemeDark = true
            accentColor = this@OvernightReservationActivity.getThemedColor(R.attr.colorPrimary)
        }
        val endInputAndCalendarIcon: (View) -> Unit = { v ->
            if (endDatePickerAvailable) {
                endDatePickerAvailable = false
                v.postDelayed(enableEndDatePicker, 500L)
                endDatePickerDialog.show(supportFragmentManager, "EndDatePicker")
            }
        }
        findViewById<TextInputEditText>(endDateInput).setOnClickListener(endInputAndCalendarIcon)
        findViewById<ImageView>(endDateCalendarIcon).setOnClickListener(endInputAndCalendarIcon)

        val currentUserId = Application.getInstance().currentUser.id
        endDatePickerDialog.setHighlightedDays(reservations.filter { it.userId == currentUserId }
                .flatMap { it.startsAt.inclusiveRangeTo(it.endsAt) }
                .toTypedArray())
    }

    /**
     * The Calendar keeps the current time of day; only year, month and day come from the picker.
     */
    private val startDateListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
        applyStartDate(Calendar.getInstance().apply { set(year, monthOfYear, dayOfMonth) })
    }

    /**
     * The day picked here is the checkout day; applyEndDate turns it into the last night.
     */
    private val endDateListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
        applyEndDate(Calendar.getInstance().apply { set(year, monthOfYear, dayOfMonth) })
    }

    private fun updateStartDateText() {
        // Callers assign startDate before calling this, so the !! does not fail on those paths.
        findViewById<TextInputEditText>(startDateInput).setText(dateFormat.format(startDate!!.time))
    }

    // The stored end date is the last night; the displayed one is the checkout day after it.
    private fun updateEndDateText() {
        findViewById<TextInputEditText>(endDateInput).setText(dateFormat.format(
                (endDate!!.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
        )
    }

    private val enableStartDatePicker = Runnable { startDatePickerAvailable = true }

    private val enableEndDatePicker = Runnable { endDatePickerAvailable = true }

    /**
     * The label uses "MMM d" and shows the day after endDate, so a stay covering nights 10 to 12
     * reads as day 10 to day 13. The fragment goes on the back stack and the toolbar items are
     * hidden. onBackPressed shows the items again. The chosen option is passed to reserve.
     */
    private fun showPaymentFragment() {
        val (startDate, endDate) = startDate?.let { s -> endDate?.let { e -> s to e } } ?: return
        val dateFormat = SimpleDateFormat("MMM d")
        val startFormattedDate = dateFormat.format(startDate.time)
        val endFormattedDate = dateFormat.format(
                (endDate.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }.time)
        supportFragmentManager.beginTransaction().run {
            add(R.id.overnightReservationContent, PurchaseOptionsFragment.newInstance(
                    PurchaseOptionsArguments(
                            reservableSpace.purchaseOptions,
                            "Reservation Payment",
                            R.string.purchase_options_price_display_reservation,
                            reservableSpace.name,
                            "$startFormattedDate - $endFormattedDate",
                            null,
                            reservableSpace.location,
                            R.string.bs_payment_button_reserve)
            ).apply {
                onPurchaseOptionSelected = {
                    reserve(it)
                }
            }, FRAG_TAG_RESERVATION_PAYMENT)
            addToBackStack("reservation_payment")
            commit()
        }
        findViewById<Toolbar>(basicToolbar).menu.setItemsVisibility(false)
    }

    private fun onReserveClicked() {
        // Payment is offered only when the space both supports and requires it; otherwise the
        // request goes out with no purchase option id.
        if (reservableSpace.isPaymentSupported && reservableSpace.requiresPayment) {
            showPaymentFragment()
        } else {
            reserve(purchaseOption = null)
        }
    }

    /**
     * The item is disabled while the request is in flight, and both callbacks enable it again.
     * Success needs an HTTP success and a parsed success flag. On success the activity finishes
     * with RESULT_OK. Otherwise a toast shows the server message or a generic network error, and
     * any payment sheet is made cancellable again.
     */
    private fun reserve(purchaseOption: PurchaseOption?) {
        val (startDate, endDate) = startDate?.let { s -> endDate?.let { e -> s to e } } ?: return

        updateReserveButton(false)

        val dates = mutableListOf<Date>()
        val calendar = startDate.clone() as Calendar
        // The loop includes endDate because it stops only once calendar passes endDate. Start day
        // 10 with endDate day 12 gives dates 10, 11 and 12: three nights. Right after a start is
        // picked, endDate is a clone of startDate, so the list holds exactly one date.
        while (!calendar.time.after(endDate.time)) {
            dates.add(calendar.time)
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        val body = ReservationsApi.ReservableSpaceReservationRequest(reservableSpace.id, dates, purchaseOption?.id)

        reservationsApi.reserve(ReservationsApi.ReservationRequestBody(body))
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        updateReserveButton(true)
                        // Retrofit gives no body() for unsuccessful responses, so model is null
                        // there and the generic error text is shown.
                        val model = response.body()?.let {
                            MessageResponse.converter.convert(it)
                        }
                        if (response.isSuccessful && model?.success == true) {
                            setResult(Activity.RESULT_OK)
                            finish()
                            toast(R.string.overnight_reservation_message_reservation_success)
                        } else {
                            toast(model?.message ?: getString(R.string.network_error_message))
                            (supportFragmentManager.findFragmentByTag(FRAG_TAG_RESERVATION_PAYMENT) as? PurchaseOptionsFragment)?.allowPaymentSheetCancel()
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        updateReserveButton(true)
                        t.printStackTrace()
                        toast(R.string.network_error_message)
                        // After a failure the payment sheet can be cancelled again so the user can
                        // pick an option and retry.
                        supportFragmentManager.findFragmentByTag(FRAG_TAG_RESERVATION_PAYMENT)
                                ?.let { it as? PurchaseOptionsFragment }
                                ?.allowPaymentSheetCancel()
                    }
                })
    }

    /**
     * A picked start becomes a one-night stay at once: endDate is set to the same day, its text
     * shows the next day, and reserving is enabled. The end picker opens on the day after the
     * start and highlights the start day.
     */
    private fun applyStartDate(startCalendar: Calendar) {
        setupEndDatePicker()

        startDate = startCalendar
        updateStartDateText()

        endDate = (startCalendar.clone() as Calendar)
        updateEndDateText()

        val endCalendar = (startCalendar.clone() as Calendar).apply {
            add(Calendar.DAY_OF_MONTH, 1)
        }

        endDatePickerDialog.initialize(endDateListener,
                endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH))
        endDatePickerDialog.setHighlightedDays(listOf(startCalendar).toTypedArray())

        // Selectable end days run from the day after the start until another reservation begins or the night limit is reached.
        val selectableDays = mutableListOf<Calendar>()
        (endCalendar.clone() as Calendar).let {
            // With maxNights 3 and start day 10, the loop checks days 11, 12 and 13 and stops
            // after day 13. If a reservation starts on day 12, day 12 is still added, because the
            // check runs on the day just added, and the loop then stops. Checkout can fall on
            // another booking's start day. A maxNights of zero or less leaves the list empty.
            for (i in (1..reservableSpace.maxNights)) {
                val dateReservations = reservations.filter { reservation -> reservation.startsAt.sameDayAs(it) }
                selectableDays.add((it.clone() as Calendar))
                it.add(Calendar.DAY_OF_YEAR, 1)
                if (dateReservations.isNotEmpty() || i == reservableSpace.maxNights) break
            }
        }
        endDatePickerDialog.setSelectableDays(selectableDays.toTypedArray())
        endDatePickerAvailable = true

        updateReserveButton(true)
    }

    private fun applyEndDate(endCalendar: Calendar) {
        // The picked Calendar is changed in place: picking day 13 stores day 12 as the last night,
        // and the text shows day 13 again.
        endCalendar.add(Calendar.DAY_OF_YEAR, -1)
        endDate = endCalendar
        updateEndDateText()

        updateReserveButton(true)
    }

    /**
     * Reads the toolbar menu inflated in onCreate; the reserve item must exist there, or findItem
     * returns null and this line throws.
     */
    private fun updateReserveButton(enable: Boolean) {
        findViewById<Toolbar>(basicToolbar).menu.findItem(R.id.menuItemBookReservation).isEnabled = enable
    }

}
