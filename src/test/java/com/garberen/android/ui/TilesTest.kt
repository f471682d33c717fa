/*
 * Checks where each building tile leads. Each test starts a StandInServer with one building of
 * five tiles and signs a user in. It clicks a tile through TileClickListener on a bare host
 * Activity, then builds the Activity from the Intent the host asked to start and inspects its
 * views. Tile indexes follow the order in the JSON, so reordering the data changes which branch of
 * the listener each test reaches.
 */
package com.garberen.android.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.Application
import com.garberen.android.TestBackend
import com.garberen.android.ViewIds
import com.garberen.android.ui.airbnb.AirbnbActivity
import com.garberen.android.ui.airbnb.AirbnbOverrideWebViewActivity
import com.garberen.android.ui.events.EventsActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemsActivity
import com.garberen.android.ui.payments.ClickPayActivity
import com.garberen.android.util.TileClickListener
import com.garberen.onelakeplace.R
import com.garberen.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TilesTest {

    private lateinit var server: StandInServer
    /**
     * Built lazily, so it is first created inside a test body after setUp has signed in; any plain
     * Activity serves as the context whose started Intents Robolectric records.
     */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() {
        server = TestBackend.start("""{"buildings": [{"id": "b1", "tiles": [
            {"title": "Neighborhood", "items": [
              {"title": "Guide", "subtitle": "Around us", "type": "html", "content": "<p>Coffee</p>"},
              {"title": "Park", "type": "web", "content": "park.example"}]},
            {"title": "Video", "type": "video", "content": "x"},
            {"title": "Events", "type": "event_calendar", "content": "c1"},
            {"title": "My Airbnb", "type": "airbnb"},
            {"title": "Hosting", "type": "airbnb", "content": "api/airbnb/pages/hosting"}]}],
          "event_calendars": [{"id": "c1"}], "events": [{"id": "e1", "event_calendar_id": "c1", "name": "Rooftop social"}],
          "users": [{"id": "u1", "building_id": "b1", "name": "Dana", "features": ["payments"],
            "clickpay_redirect_url": "api/payments/clickpay", "rent_due_cents": 125000}]}""")
        // The tests read currentBuilding and currentUser only after this sign-in.
        TestBackend.signIn(server, "u1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Only the Intent's component class name picks the Activity, and the Intent itself is passed
     * on so its extras reach the screen; an Intent with no component fails here.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Clicks the tile as the home screen does and starts the screen it asked for. */
    private fun clickTile(index: Int): Activity {
        // The View passed to onClick is a fresh one, because the listener uses only its own
        // context and tile.
        TileClickListener(host, Application.getInstance().currentBuilding.tiles[index]).onClick(View(host))
        // nextStartedActivity takes the oldest recorded launch, so each call consumes exactly one
        // started Intent.
        return open(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun tileWithItemsListsThemAndEachItemOpensItsPageByType() {
        // Tile 0 has items and no type, and the items check comes first in TileClickListener, so
        // it opens the list.
        val list = clickTile(0) as TileItemsActivity
        assertEquals("Neighborhood", list.title)
        val recycler = list.findViewById<RecyclerView>(ViewIds.tileItemsRecycler)
        assertEquals(2, recycler.adapter!!.itemCount)

        fun openItem(position: Int): TileItemActivity {
            recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            return open(shadowOf(list).nextStartedActivity) as TileItemActivity
        }

        val html = openItem(0)
        val htmlView = html.findViewById<WebView>(ViewIds.tileItemWebView)
        assertEquals("<p>Coffee</p>", shadowOf(htmlView).lastLoadData.data)
        shadowOf(htmlView).webViewClient.shouldOverrideUrlLoading(htmlView, "https://cafe.example/menu")
        // A link tapped inside the html page is handed to a new Activity as its data rather than
        // loaded in place.
        assertEquals("https://cafe.example/menu", shadowOf(html).nextStartedActivity.dataString)

        val web = openItem(1)
        assertEquals("http://park.example", shadowOf(web.findViewById<WebView>(ViewIds.tileItemWebView)).lastLoadedUrl)
        shadowOf(web).clickMenuItem(R.id.action_open_with)
        val openWith = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://park.example", openWith.action to openWith.dataString)
    }

    @Test
    fun tileOfUnknownTypeCloses() {
        // Tile 1 has type video and no items, so it falls to TileItemActivity, which the assertion
        // expects to be finishing right after setup.
        assertTrue(clickTile(1).isFinishing)
    }

    @Test
    fun calendarTileListsItsEventsAndAirbnbTilesShowTheCalendarOrTheirPage() {
        val events = clickTile(2) as EventsActivity
        // The events arrive from the backend asynchronously, so the test pumps the main looper
        // until the first row is bound.
        TestBackend.waitFor { events.findViewById<RecyclerView>(ViewIds.eventsListRecycler)?.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Rooftop social", events.findViewById<RecyclerView>(ViewIds.eventsListRecycler).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TextView>(ViewIds.eventNameText).text.toString())

        val airbnb = clickTile(3) as AirbnbActivity
        // Tile 3 carries no content, so the airbnb branch without a page applies and the calendar
        // is loaded from the backend.
        assertEquals("${server.baseUrl()}api/airbnb/calendar", shadowOf(airbnb.findViewById<WebView>(ViewIds.airbnbCalendarWebView)).lastLoadedUrl)

        val page = clickTile(4) as AirbnbOverrideWebViewActivity
        assertEquals("Hosting", page.findViewById<Toolbar>(ViewIds.basicToolbar).title)
        // The relative content path ends up loaded against the backend's base URL, and the tile
        // title becomes the toolbar title.
        assertEquals("${server.baseUrl()}api/airbnb/pages/hosting", shadowOf(page.findViewById<WebView>(ViewIds.airbnbOverrideWebView)).lastLoadedUrl)
    }

    @Test
    fun rentActionOpensThePaymentPageWithTheToken() {
        val user = Application.getInstance().currentUser
        val pay = open(ClickPayActivity.createIntent(host, user.clickpayRedirectUrl))
        // The sign-in token token-u1 is appended as an auth_token query parameter to the relative
        // ClickPay URL, which is resolved against the base URL.
        assertEquals("${server.baseUrl()}api/payments/clickpay?auth_token=token-u1",
            shadowOf(pay.findViewById<WebView>(ViewIds.paymentsWebview)).lastLoadedUrl)
    }
}
