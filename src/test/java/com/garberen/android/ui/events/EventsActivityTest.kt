/*
 * Covers the events screens against a StandInServer with three calendars: c1 is a plain list with
 * a featured event, a paid class and a members-only event, c2 is a weekly view and c3 is a list
 * without a featured event. Each test opens EventsActivity for a calendar or a message card and
 * waits through TestBackend.waitFor until fragments found by tag have views. It then clicks
 * buttons and checks both the screen and the RSVPs and charges the server recorded.
 */
package com.garberen.android.ui.events

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garberen.android.TestBackend
import com.garberen.android.model.messagable.EventMessagable
import com.garberen.android.ui.sharedcomponents.MindbodyLogoViewHolder
import com.garberen.android.ui.sharedcomponents.PaymentCompleteSheet
import com.garberen.onelakeplace.R
import com.garberen.standin.Billing
import com.garberen.standin.StandInServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // room for every row
class EventsActivityTest {
    private val data = """{"buildings": [{"id": "b1", "name": "One Lake Place"}],
      "users": [{"id": "u1", "building_id": "b1", "name": "Dana Rivera"}],
      "event_calendars": [{"id": "c1"}, {"id": "c2", "is_weekly_view": true}, {"id": "c3"}],
      "events": [
        {"id": "e2", "event_calendar_id": "c1", "name": "Spin class", "date": "Sat, May 11", "start_date": "2030-05-11T09:00:00Z",
         "is_mindbody": true, "has_payment_options": true, "payment_method": "Card on file",
         "purchase_options": [{"id": "p1", "name": "Drop-in", "price": "$15.00"}]},
        {"id": "e1", "event_calendar_id": "c1", "name": "Rooftop social", "start_date": "2030-05-10T18:00:00Z", "is_featured": true,
         "guest_options": [{"id": "g1", "name": "Just me"}, {"id": "g2", "name": "Me and a guest"}]},
        {"id": "e5", "event_calendar_id": "c1", "name": "Members' brunch", "start_date": "2030-05-12T11:00:00Z",
         "is_payment_required": true, "payment_required_message": "<p>For members only</p>"},
        {"id": "e3", "event_calendar_id": "c2", "name": "Morning yoga", "start_date": "2030-05-06T08:00:00Z"},
        {"id": "e4", "event_calendar_id": "c2", "name": "Book club", "start_date": "2030-05-14T19:00:00Z"},
        {"id": "e6", "event_calendar_id": "c3", "name": "Pool party", "start_date": "2030-06-01T12:00:00Z"},
        {"id": "e7", "event_calendar_id": "c3", "name": "Karaoke", "start_date": "2030-06-02T20:00:00Z"}]}"""
    private val server: StandInServer = TestBackend.start(data)

    @Before
    fun signIn() = TestBackend.signIn(server, "u1")

    @After
    fun stop() = server.stop()

    private fun open(calendarId: String) =
        Robolectric.buildActivity(EventsActivity::class.java, EventsActivity.newIntent(getApplicationContext(), calendarId)).setup().get()

    private fun EventsActivity.list(): RecyclerView {
        // Waits until position 4 is bound, which in calendar c1 is the last row: the featured
        // event, three events, then the logo row.
        TestBackend.waitFor { findViewById<RecyclerView>(R.id.eventsListRecycler)?.findViewHolderForAdapterPosition(4) != null }
        return findViewById(R.id.eventsListRecycler)
    }

    private fun RecyclerView.text(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /** Opens the event at the list position and returns the details screen. */
    private fun EventsActivity.details(position: Int): Fragment {
        list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The details fragment is added after the click, and its view exists only once the
        // transaction has run on the looper.
        TestBackend.waitFor { supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_DETAILS")?.view != null }
        return supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_DETAILS")!!
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun Fragment.shows(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE

    private fun rsvps() = server.find("users", "u1").getAsJsonArray("event_rsvps")

    @Test
    fun listShowsFeaturedEventAndEventsThenPaymentPage() {
        val activity = open("c1")
        val list = activity.list()
        assertEquals("Rooftop social", list.text(0, R.id.featuredEventNameText))
        // Rows come out ordered by start time, not by their order in the JSON, and the featured
        // event also appears among the regular rows.
        assertEquals(listOf("Rooftop social", "Spin class", "Members' brunch"), (1..3).map { list.text(it, R.id.eventNameText) })
        // The row after the last event is the logo row.
        assertTrue(list.findViewHolderForAdapterPosition(4) is MindbodyLogoViewHolder)

        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // Position 3 is the event that requires payment; tapping it opens a WebViewFragment for
        // its message instead of the details.
        TestBackend.waitFor { activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT_REQUIRED") is WebViewFragment }
    }

    @Test
    fun listWithoutFeaturedEventKeepsItsRowsWhenTheCalendarChanges() {
        val activity = open("c3")
        TestBackend.waitFor { activity.findViewById<RecyclerView>(R.id.eventsListRecycler)?.findViewHolderForAdapterPosition(2) != null }
        val list = activity.findViewById<RecyclerView>(R.id.eventsListRecycler)
        // The event comes from the events adapter's current list, reached through the featured
        // adapter that wraps it.
        val event = ((list.adapter as FeaturedEventAdapter).wrappedAdapter as EventsAdapter).currentList[0]
        // The RSVP is sent through the activity's view model rather than the UI, so the calendar
        // changes under the open list.
        ViewModelProviders.of(activity).get(EventCalendarViewModel::class.java).submitRsvp(event)
        TestBackend.waitFor { rsvps().size() == 1 }
        // Three children with no running animation means the update has settled: two events plus
        // the logo row, with nothing lost or doubled.
        TestBackend.waitFor { list.childCount == 3 && !list.isAnimating }
        assertEquals(listOf("Pool party", "Karaoke"), (0..1).map { list.text(it, R.id.eventNameText) })
        assertTrue(list.findViewHolderForAdapterPosition(2) is MindbodyLogoViewHolder)
    }

    @Test
    fun directLinkToAnEventNoLongerInTheCalendarShowsNoDetails() {
        // The message card names an event id that the server does not have.
        val activity = Robolectric.buildActivity(EventsActivity::class.java,
            EventsActivity.newIntent(getApplicationContext(), EventMessagable("gone", "c1"))).setup().get()
        TestBackend.waitFor { activity.findViewById<View>(R.id.eventsLoading).visibility == View.GONE }
        // Nothing was pushed onto the back stack, so no details screen opened once loading ended.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun weeklyViewShowsEachWeeksEvents() {
        val activity = open("c2")
        TestBackend.waitFor { activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_WEEKLY_EVENTS_LIST")?.view != null }
        val weekly = activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_WEEKLY_EVENTS_LIST")!!
        val pager = weekly.requireView().findViewById<ViewPager>(R.id.weeklyEventsWeekViewPager)
        fun page(week: Int): View {
            // Pages are child fragments of the weekly fragment, each identified by its week
            // argument, so the wait is for that week's page to have a view.
            TestBackend.waitFor { weekly.childFragmentManager.fragments.any { it.requireArguments().getInt("week") == week && it.view != null } }
            return weekly.childFragmentManager.fragments.first { it.requireArguments().getInt("week") == week }.requireView()
        }
        fun View.shown() = findViewById<TextView>(R.id.weekHeaderText).text.toString() to
            findViewById<RecyclerView>(R.id.weekEventsRecycler).text(0, R.id.eventNameText)

        assertFalse(weekly.shows(R.id.featuredEventView))
        // The calendar's two events fall in consecutive weeks, giving two pages.
        assertEquals(2, pager.adapter!!.count)
        assertEquals("Week of May 6" to "Morning yoga", page(0).shown())
        // The right chevron on a page moves the pager to the next week.
        page(0).findViewById<View>(R.id.weekChevronRight).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals("Week of May 13" to "Book club", page(1).shown())
    }

    @Test
    fun rsvpWithGuestOptionIsRecordedAndShown() {
        val details = open("c1").details(1)
        assertTrue(details.shows(R.id.eventDetailsRsvpGroup))
        details.requireView().findViewById<View>(R.id.eventDetailsRsvpButton).performClick()
        // RSVP on an event with guest options first asks for an option, in a dialog fragment owned
        // by the details fragment.
        TestBackend.waitFor { details.childFragmentManager.findFragmentByTag("guest_options_dialog")?.view != null }
        val options = details.childFragmentManager.findFragmentByTag("guest_options_dialog")!!.requireView() as LinearLayout
        // Child 1 is the second option, matching the second guest option in the data.
        assertEquals("Me and a guest", (options.getChildAt(1) as TextView).text.toString())
        options.getChildAt(1).performClick()

        TestBackend.waitFor { details.shows(R.id.eventDetailsCancelGroup) }
        assertFalse(details.shows(R.id.eventDetailsRsvpGroup))
        // The stored RSVP carries the id of the option that was picked.
        assertEquals("g2", rsvps()[0].asJsonObject["guest_option_id"].asString)
    }

    @Test
    fun cancelFromMessageCardReversesRsvp() {
        // Seeds an existing RSVP for e1 before the screen opens, so the details start in the
        // cancel state.
        server.find("users", "u1").add("event_rsvps", JsonParser.parseString("""[{"event_id": "e1"}]"""))
        val activity = Robolectric.buildActivity(EventsActivity::class.java,
            EventsActivity.newIntent(getApplicationContext(), EventMessagable("e1", "c1"))).setup().get()
        TestBackend.waitFor { activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_DETAILS")?.view != null }
        val details = activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_DETAILS")!!
        TestBackend.waitFor { details.shows(R.id.eventDetailsCancelGroup) }

        // The cancel button asks for confirmation, and the positive button of that dialog confirms
        // it.
        details.requireView().findViewById<View>(R.id.eventDetailsCancelButton).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.waitFor { details.shows(R.id.eventDetailsRsvpGroup) }
        assertEquals(0, rsvps().size())
        // Opening from a message card leaves the details as one back stack entry, which the cancel
        // does not pop.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun paidEventIsDeclinedThenPaid() {
        val activity = open("c1")
        val details = activity.details(2)
        details.requireView().findViewById<View>(R.id.eventDetailsRsvpButton).performClick()
        // For an event with payment options, RSVP leads to a payment fragment instead of recording
        // the RSVP directly.
        TestBackend.waitFor { activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT")?.view != null }
        val payment = activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT")!!
        // Each call presses Next on the purchase options, waits for the payment sheet among the
        // payment fragment's children and presses its complete button.
        fun pay(): PaymentCompleteSheet {
            payment.requireView().findViewById<View>(R.id.purchaseOptionsNextButton).performClick()
            TestBackend.waitFor { payment.childFragmentManager.findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET")?.view != null }
            val sheet = payment.childFragmentManager.findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET") as PaymentCompleteSheet
            sheet.requireView().findViewById<View>(R.id.bsPaymentCompleteButton).performClick()
            return sheet
        }

        val sheet = pay()
        // Billing declines this first charge, and the screen shows the decline text in a toast.
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == Billing.DECLINED }
        // After a decline the sheet can still be dismissed, no RSVP is stored and the single
        // charge stays unpaid.
        assertTrue(sheet.isCancelable)
        assertEquals(0, rsvps().size())
        assertFalse(server.billing().charges().single().paid)

        // Switches billing to succeed, then dismisses the old sheet so that pay() finds a fresh
        // one by tag.
        server.billing().setPaying(true)
        sheet.dismiss()
        pay()
        // Once paid, the payment fragment is removed.
        TestBackend.waitFor { activity.supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT")!!.isAdded.not() }
        assertEquals("p1", rsvps()[0].asJsonObject["purchase_option_id"].asString)
        // The second charge is for the option price $15.00, that is 1500 cents.
        assertEquals(1500L, server.billing().charges()[1].amountCents)
        TestBackend.waitFor { details.shows(R.id.eventDetailsCancelGroup) }
    }
}
