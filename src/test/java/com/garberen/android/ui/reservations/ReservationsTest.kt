/*
 * Drives the reservable spaces list and the hourly and overnight reservation screens under
 * Robolectric, against a StandInServer seeded by start. start builds a gym, an overnight paid
 * suite, a paid court and one rentable, plus reservations r9 and r8 of u2 and r5 of u1, then signs
 * in u1. All dates are built relative to today with day(), so the slots and taken nights move with
 * the run date. Reservations are stored as Gson-serialised Calendars, and the tests read them back
 * the same way. The helpers chain: open taps a list row and returns the intent it started,
 * calendar starts ReservationActivity from that intent, reserve fills the time-range dialog, and
 * pay presses Next and then Pay. The tests expect billing to decline until setPaying(true).
 */
package com.garberen.android.ui.reservations

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alamkanak.weekview.WeekView
import com.garberen.android.TestBackend
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.reservation.ReservationDeleteRequest
import com.garberen.android.ui.sharedcomponents.PurchaseOptionsFragment
import com.garberen.android.ui.views.TimeRangePickerDialog
import com.garberen.onelakeplace.R
import com.garberen.standin.Billing
import com.garberen.standin.StandInServer
import com.google.gson.Gson
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReservationsTest {

    private lateinit var server: StandInServer

    /** Midnight (or the hour) of the day that many days from today. */
    private fun day(days: Int, hour: Int = 0) = Calendar.getInstance().apply {
        // Adding the days first lets Calendar roll the month and year over. The six-argument set
        // then keeps that date and replaces the time, and the next line clears the milliseconds
        // the set leaves alone. Example: day(2, 8) is 08:00:00.000 two days from now.
        add(Calendar.DAY_OF_MONTH, days)
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), hour, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Gson serialises each Calendar as a nested JSON object. The tests read it back with
     * fromJson(..., Calendar::class.java).
     */
    private fun reservation(id: String, space: String, user: String, start: Calendar, end: Calendar) =
        """{"id": "$id", "reservable_space_id": "$space", "user_id": "$user", "title": "T", "starts_at": ${Gson().toJson(start)}, "ends_at": ${Gson().toJson(end)}}"""

    /**
     * r5 covers 08:00 to 09:00 on the gym two days out. It is listed both in u1's own reservations
     * and in the top-level list, and the delete test checks both places.
     */
    private val mine = reservation("r5", "gym", "u1", day(2, 8), day(2, 9))

    private fun start(): Intent {
        // r9 holds the gym from 10:00 to 11:00 tomorrow. r8 holds the suite from midnight three
        // days out to midnight five days out. The gym allows at most 2 hours per booking, and the
        // court's po1 costs $15.00.
        server = TestBackend.start("""{"buildings": [{"id": "b1"}],
            "users": [{"id": "u1", "building_id": "b1", "reservations": [$mine]}, {"id": "u2", "building_id": "b1"}],
            "reservable_spaces": [{"id": "gym", "name": "Gym", "opening_hour": 6, "closing_hour": 21, "maximum_reservation_time": 2},
              {"id": "suite", "name": "Guest suite", "overnight": true, "checkin_hour": "3:00 PM", "checkout_hour": "11:00 AM", "max_nights": 3,
               "requires_payment": true, "is_payment_supported": true, "purchase_options": [{"id": "po2", "name": "Night", "price": "$90.00"}]},
              {"id": "court", "name": "Court", "opening_hour": 6, "closing_hour": 21, "requires_payment": true, "is_payment_supported": true,
               "purchase_options": [{"id": "po1", "name": "One hour", "price": "$15.00"}]}],
            "rentables": [{"name": "Locker", "available_count": 2, "total_count": 5}],
            "reservations": [${reservation("r9", "gym", "u2", day(1, 10), day(1, 11))}, ${reservation("r8", "suite", "u2", day(3), day(5))}, $mine]}""")
        TestBackend.signIn(server, "u1")
        // Only seeds the server and signs in. The returned intent is not launched here.
        return ReservableSpacesActivity.createIntent(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each call moves the paused main looper 600 ms ahead and runs whatever falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Reads only the rows currently attached to the recycler.
     */
    private fun rows(list: ReservableSpacesActivity) = list.findViewById<RecyclerView>(R.id.reservablesRecycler).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.rowReservableSpaceName)?.text?.toString()

    /** Opens the list and taps the space, returning the intent the list started. */
    private fun open(space: String): Intent {
        val list = Robolectric.buildActivity(ReservableSpacesActivity::class.java, start()).setup().get()
        // Four rows are expected: the three spaces and the rentable.
        TestBackend.waitFor { idle(); rows(list).size == 4 }
        rows(list).first { name(it) == space }.performClick()
        return shadowOf(list).nextStartedActivity
    }

    private fun calendar(intent: Intent) = Robolectric.buildActivity(ReservationActivity::class.java, intent).setup().get().also {
        // Waits until the week view can be found, which is before any tap on a slot.
        TestBackend.waitFor { idle(); it.findViewById<WeekView>(R.id.week_view) != null }
    }

    /** Taps the empty slot, sets the end hour when given, and presses Reserve. */
    private fun reserve(activity: ReservationActivity, slot: Calendar, endHour: Int? = null) {
        // Calls the WeekView empty-slot listener directly with the slot's time, as a tap on that
        // empty cell would.
        activity.findViewById<WeekView>(R.id.week_view).emptyViewClickListener.onEmptyViewClicked(slot)
        idle()
        // The range dialog is looked up by the tag "dialog". requireView throws if its view does
        // not exist yet, which is why the idle above comes first.
        val picker = (activity.supportFragmentManager.findFragmentByTag("dialog") as TimeRangePickerDialog).requireView()
        // With no endHour, the dialog's default end is kept. For a 14:00 slot that gives 14:00 to
        // 15:00, which the hourly test later sees as "2:00pm - 3:00pm".
        endHour?.let { picker.findViewById<NumberPicker>(R.id.end_time_hour_picker).value = it }
        picker.findViewById<Button>(R.id.positive_button).performClick()
        idle()
    }

    /** Taps Next on the payment screen and Pay on the sheet it opens, returning the sheet. */
    private fun pay(payment: PurchaseOptionsFragment): DialogFragment {
        payment.requireView().findViewById<View>(R.id.purchaseOptionsNextButton).performClick()
        idle()
        // The payment sheet lives in the payment fragment's child fragment manager. It is returned
        // so callers can dismiss it or press back on it.
        return (payment.childFragmentManager.findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET") as DialogFragment).apply {
            requireView().findViewById<View>(R.id.bsPaymentCompleteButton).performClick()
        }
    }

    /**
     * Keeps only u1's reservations for the given space.
     */
    private fun stored(space: String) = server.list("reservations").map { it.asJsonObject }
        .filter { it["reservable_space_id"].asString == space && it["user_id"].asString == "u1" }

    @Test
    fun listShowsSpacesAndRentablesAndOpensTheirScreens() {
        val list = Robolectric.buildActivity(ReservableSpacesActivity::class.java, start()).setup().get()
        TestBackend.waitFor { idle(); rows(list).size == 4 }
        // The rentable row has no space-name view, so its name reads as null.
        assertEquals(listOf("Gym", "Guest suite", "Court", null), rows(list).map { name(it) })
        // The text is built from available_count 2 and total_count 5.
        assertEquals("2 of 5 available for rental.", rows(list)[3].findViewById<TextView>(R.id.rowRentableAvailability).text)
        rows(list)[0].performClick()
        assertEquals(ReservationActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        rows(list)[1].performClick()
        // An overnight space opens its screen for result, unlike the hourly gym.
        assertEquals(OvernightReservationActivity::class.java.name, shadowOf(list).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun hourlyReservationInFreeSlotIsStoredAndShown() {
        val intent = open("Gym")
        val activity = calendar(intent)
        reserve(activity, day(1, 14))
        // A successful booking finishes the calendar activity. The activity it starts carries the
        // snackbar message as an extra.
        TestBackend.waitFor { idle(); activity.isFinishing }
        assertEquals(activity.getString(R.string.msg_reservation_submitted), shadowOf(activity).nextStartedActivity.getStringExtra("md.extras.snackbar_message"))
        // Exactly one gym reservation of u1 other than r5 must exist, and it must start at hour
        // 14.
        assertEquals(14, Gson().fromJson(stored("gym").single { it["id"].asString != "r5" }["starts_at"], Calendar::class.java)[Calendar.HOUR_OF_DAY])

        // A fresh ReservationActivity from the same intent loads again from the server, so the new
        // booking should appear among its events.
        val again = calendar(intent)
        // onMonthChange takes a 1-based month while Calendar.MONTH is 0-based, hence the +1. Each
        // event's name is its time range, and u2's r9 shows up as 10:00am - 11:00am.
        val events = day(1).let { again.onMonthChange(it[Calendar.YEAR], it[Calendar.MONTH] + 1) }.map { it.name }
        assertTrue(events.toString(), "2:00pm - 3:00pm" in events && "10:00am - 11:00am" in events)
    }

    @Test
    fun overlappingTooLongOrSecondSameDayReservationIsRefused() {
        val activity = calendar(open("Gym"))
        // 10:00 tomorrow falls inside r9.
        reserve(activity, day(1, 10))
        assertEquals("you cannot overlap other reservations", ShadowToast.getTextOfLatestToast())
        // 14:00 to 17:00 is 3 hours, above the gym's maximum_reservation_time of 2.
        reserve(activity, day(1, 14), endHour = 17)
        assertEquals("reservation too long", ShadowToast.getTextOfLatestToast())
        // Two days out, u1 already has r5, so a second booking that day is refused.
        reserve(activity, day(2, 14))
        assertEquals("you can't create more than one a day", ShadowToast.getTextOfLatestToast())
        idle()
        assertFalse(activity.isFinishing)
        // Only r5 is stored, so none of the three refused attempts was saved.
        assertEquals(1, stored("gym").size)
    }

    @Test
    fun paidSpaceIsChargedOnlyWhenBillingPays() {
        val activity = calendar(open("Court"))
        reserve(activity, day(1, 14))
        val payment = activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as PurchaseOptionsFragment
        val sheet = pay(payment)
        // The first payment is declined, and nothing is stored for the court.
        TestBackend.waitFor { idle(); ShadowToast.getTextOfLatestToast() == Billing.DECLINED }
        assertTrue(stored("court").isEmpty())

        // Dismisses the old sheet first; pay then opens a new sheet from the same payment screen.
        sheet.dismiss()
        server.billing().setPaying(true)
        pay(payment)
        TestBackend.waitFor { idle(); activity.isFinishing }
        assertEquals(1, stored("court").size)
        // Two charges in order: the declined one, then the paid one. 1500 cents is po1's $15.00.
        assertEquals(listOf(false, true), server.billing().charges().map { it.paid })
        assertEquals(1500L, server.billing().charges()[1].amountCents)
    }

    @Test
    fun overnightStayOverFreeNightsIsPaidAndStoredAndTakenNightsOrADeclinedPaymentAreRefused() {
        val activity = Robolectric.buildActivity(OvernightReservationActivity::class.java, open("Guest suite")).setup().get()
        // Opens a date dialog by its tag and calls its listener directly with the year, the
        // 0-based month and the day, then dismisses the dialog.
        fun pick(input: Int, tag: String, date: Calendar): DatePickerDialog {
            activity.findViewById<View>(input).performClick()
            idle()
            return (activity.supportFragmentManager.findFragmentByTag(tag) as DatePickerDialog).apply {
                onDateSetListener.onDateSet(this, date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
                dismiss()
                idle()
            }
        }
        // Picks the first night and the checkout day, books from the toolbar menu, and pays,
        // returning the sheet.
        fun stay(first: Int, checkout: Int): DialogFragment {
            pick(R.id.startDateInput, "StartDatePicker", day(first))
            pick(R.id.endDateInput, "EndDatePicker", day(checkout))
            activity.findViewById<Toolbar>(R.id.basicToolbar).menu.performIdentifierAction(R.id.menuItemBookReservation, 0)
            idle()
            return pay(activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as PurchaseOptionsFragment)
        }
        // the start picker holds the taken nights once they are loaded
        TestBackend.waitFor { pick(R.id.startDateInput, "StartDatePicker", day(2)).disabledDays?.any { it[Calendar.DAY_OF_YEAR] == day(4)[Calendar.DAY_OF_YEAR] } == true }

        val taken = stay(2, 4) // the 3rd is taken; back closes the sheet, then the payment screen
        TestBackend.waitFor { idle(); ShadowToast.getTextOfLatestToast() == "That time overlaps another reservation" }
        taken.requireDialog().onBackPressed()
        activity.onBackPressed()
        val declined = stay(1, 3) // a declined payment leaves the sheet cancellable, and paying again books
        TestBackend.waitFor { idle(); ShadowToast.getTextOfLatestToast() == Billing.DECLINED }
        declined.requireDialog().onBackPressed()
        idle()
        // Back on the declined sheet removes it from its fragment manager.
        assertFalse(declined.isAdded)
        server.billing().setPaying(true)
        // The payment screen is still showing, so the test pays again without booking a second
        // time.
        pay(activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as PurchaseOptionsFragment)
        TestBackend.waitFor { idle(); activity.isFinishing }
        assertEquals(listOf(false, true), server.billing().charges().map { it.paid })
        // The list activity started this screen for result and gets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val booked = stored("suite").single()
        // After the Gson round-trip, the stored start and end are compared as whole Calendars:
        // midnight one day out and midnight three days out.
        assertEquals(day(1), Gson().fromJson(booked["starts_at"], Calendar::class.java))
        assertEquals(day(3), Gson().fromJson(booked["ends_at"], Calendar::class.java))
    }

    @Test
    fun endDaysOfAStartPickedBeforeTheReservationsLoadedStopAtTheNextStay() {
        val intent = open("Guest suite")
        // The start is picked inside this block. executePendingTransactions shows the picker
        // without idling the looper, so no queued response is handled before the start is set.
        val activity = synchronized(server.data()) { // the reservations arrive only after the start is picked
            Robolectric.buildActivity(OvernightReservationActivity::class.java, intent).setup().get().apply {
                findViewById<View>(R.id.startDateInput).performClick()
                supportFragmentManager.executePendingTransactions()
                (supportFragmentManager.findFragmentByTag("StartDatePicker") as DatePickerDialog).run {
                    onDateSetListener.onDateSet(this, day(2)[Calendar.YEAR], day(2)[Calendar.MONTH], day(2)[Calendar.DAY_OF_MONTH])
                    dismiss()
                }
            }
        }
        // the 3rd is taken, so checking out that morning is the only choice
        TestBackend.waitFor {
            // Each retry reopens the end picker and dismisses it. It passes only when the
            // selectable days are exactly day+3.
            idle()
            activity.findViewById<View>(R.id.endDateInput).performClick()
            idle()
            (activity.supportFragmentManager.findFragmentByTag("EndDatePicker") as DatePickerDialog).apply { dismiss() }
                .selectableDays?.map { it[Calendar.DAY_OF_YEAR] } == listOf(day(3)[Calendar.DAY_OF_YEAR])
        }
    }

    @Test
    fun reservationDeletedWithTheRequestIsGone() {
        // Seeds the server and signs in, without starting any activity.
        start()
        var deleted = false
        // Sends the delete request directly. Success sets the flag; failure is ignored, so waitFor
        // keeps waiting.
        ReservationDeleteRequest("r5", object : ApiRequest.ResponseListener {
            override fun onSuccess(jsonResult: JSONObject) { deleted = true }
            override fun onFailure(statusCode: Int?, errorMessage: String?, failedRequest: ApiRequest, json: JSONObject?) = Unit
        }).send()
        TestBackend.waitFor { deleted }
        assertEquals(null, server.find("reservations", "r5"))
        // r5 must also be gone from u1's embedded reservations list.
        assertEquals(0, server.find("users", "u1").getAsJsonArray("reservations").size())
    }
}
