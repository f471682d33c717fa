package com.garberen.android.ui.home.myunit

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.TestBackend
import com.garberen.onelakeplace.R
import com.garberen.standin.StandInServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Assigned in `setUp`, so each test gets its own server.
     */
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = TestBackend.start(DATA)
        TestBackend.signIn(server, "u1")
    }

    @After
    fun tearDown() = server.stop()

    private fun start() = Robolectric.buildActivity(HomeScreenActivity::class.java,
        HomeScreenActivity.createIntent(ApplicationProvider.getApplicationContext())).setup().get()

    /**
     * Lazily yields the view and then each child's subtree in turn, giving a depth-first,
     * parent-first walk. A view that is not a `ViewGroup` yields only itself.
     */
    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) } ?: emptySequence())

    /**
     * Matches the whole text exactly and returns null when nothing matches. Tests use that null to
     * check that a card has gone.
     */
    private fun HomeScreenActivity.textView(text: String) =
        views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    private fun refresh(activity: HomeScreenActivity) {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout)
        // The listener sits in a private field, so it is read by reflection. If that field name
        // changes, `getDeclaredField` throws `NoSuchFieldException`.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun showsTheUsersCardsAndTilesFromTheData() {
        val activity = start()
        // Each string comes from `DATA`: rent balance and due text, renewal and survey cards,
        // review summary, package, building tile, visitor, entrant and company, reservation, and
        // maintenance request.
        for (text in listOf("Front desk parcel", "$1,250.00", "Due by June 1", "Answer by July 1", "Leaky faucet", "Move-in survey", "Rooftop",
                "Ada Guest", "Rex Walker", "Dog Walkers Inc.", "Gym", "Broken light")) {
            // The text is passed as the failure message, so a failure names the missing string.
            assertNotNull(text, activity.textView(text))
        }
    }

    @Test
    fun pullToRefreshReloadsTheCards() {
        val activity = start()
        // This changes the stored user record after the first load. "Flowers" can only appear if
        // the refresh fetches again.
        server.find("users", "u1").getAsJsonArray("packages").add(JsonParser.parseString("""{"id": "p2", "description": "Flowers"}"""))
        refresh(activity)
        TestBackend.waitFor { activity.textView("Flowers") != null }
    }

    @Test
    fun aSignedPackageCheckoutReachesTheServerAndTheCardGoesAway() {
        val activity = start()
        (activity.textView("Front desk parcel")!!.parent.parent as View).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("fragment_sign_and_submit"))

        // Calls `onSubmit` directly with a blank 8x8 bitmap for package p1 instead of drawing in
        // the signing fragment.
        activity.onSubmit(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "p1")
        TestBackend.waitFor { activity.textView("Front desk parcel") == null }
        // `single()` fails if the server recorded no checkout or more than one.
        val checkout = server.list("package_checkouts").single().asJsonObject
        assertEquals("p1", checkout.get("id").asString)
        assertTrue(checkout.get("signature").asString.isNotBlank())
        assertNull(activity.supportFragmentManager.findFragmentByTag("fragment_sign_and_submit"))
    }

    @Test
    fun anExpiredTokenReturnsToSignIn() {
        // With the user's tokens removed, the signed-in token no longer matches anything on the
        // server.
        server.find("users", "u1").remove("tokens")
        val activity = start()
        TestBackend.waitFor { activity.isFinishing }
        assertEquals("com.garberen.android.ui.login.AuthenticateActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(AppPreferences.getAuthToken())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics for the rows' bounds
    fun theIWantToActionsTheUserMayUseOpenTheirScreens() {
        val activity = start()
        val actions = activity.findViewById<LinearLayout>(R.id.iWantToActionsLayout)
        val fab = activity.findViewById<View>(R.id.iWantToFAB)
        fab.performClick()
        // Runs the queued main-thread work so the opened list is laid out before its bounds are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(actions.isVisible)
        // The open list stands above the button, and each row shows its icon, verb and name apart
        assertTrue(actions.bottom <= fab.top)
        for (row in actions.children.filter { it.isVisible }) {
            // Each visible row must have exactly three children. The nested loop checks every pair
            // for overlap, and `a === b` skips comparing a rectangle with itself.
            val bounds = (row as ViewGroup).children.map { Rect(it.left, it.top, it.right, it.bottom) }.toList()
            assertEquals(3, bounds.size)
            for (a in bounds) for (b in bounds) assertTrue(a === b || !Rect.intersects(a, b))
        }
        // The sequence is lazy, so `toList()` is what performs the clicks, one row at a time in
        // child order. Each click takes the next recorded started activity.
        val opened = actions.children.filter { it.isVisible }.map {
            it.performClick()
            shadowOf(activity).nextStartedActivity.component!!.className.substringAfterLast('.')
        }.toList()
        assertEquals(listOf("BulletinActivity", "MaintenanceRequestActivity", "ReservableSpacesActivity", "ClickPayActivity",
            "NewVisitorActivity", "NewAuthorizedEntrantActivity"), opened)
        // Choosing an action also closes the list.
        assertTrue(!actions.isVisible)
    }

    @Test
    fun choosingTheCurrentScreenInTheMenuStartsNothing() {
        val activity = start()
        activity.findViewById<View>(R.id.navDrawerToolbarHamburgerLayout).performClick()
        // Choosing Home while already on the home screen must not record any started activity.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.navDrawerHome, 0)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun reviewInputOutlivesARefreshAndSubmitSendsIt() {
        val activity = start()
        // The input is set before the refresh, and the test checks that a reload does not reset
        // it.
        activity.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar).rating = 4f
        activity.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput).setText("Quick fix")
        refresh(activity)
        TestBackend.waitFor { !activity.findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).isRefreshing }
        assertEquals("Quick fix", activity.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput).text.toString())

        activity.findViewById<View>(R.id.maintenanceReviewCardSubmitButton).performClick()
        TestBackend.waitFor { activity.textView("Leaky faucet") == null }
        // `single()` asserts that exactly one review was sent. The delta of 0.0 requires the
        // rating to be exactly 4.
        val review = server.list("maintenance_reviews").single().asJsonObject
        assertEquals(4.0, review.get("rating").asDouble, 0.0)
        assertEquals("Quick fix", review.get("additional_feedback").asString)
    }

    @Test
    fun theMoveInCardOpensTheReportFetchedByItsToken() {
        val activity = start()
        activity.findViewById<View>(R.id.moveInReportStartButton).performClick()
        // Waits until the application holds the report fetched with the card's token, with the one
        // room from `DATA`, before checking the screen that was opened.
        TestBackend.waitFor { Application.getInstance().moveInReport?.rooms?.size == 1 }
        assertEquals("MoveInReportSummaryActivity", shadowOf(activity).nextStartedActivity.component!!.className.substringAfterLast('.'))
    }

    private companion object {
        /**
         * The `features` list and the per-card objects decide which cards and actions the home
         * screen shows in these tests.
         */
        val DATA = """{"buildings": [{"id": "b1", "name": "One Lake Place", "tiles": [{"title": "Rooftop", "subtitle": "Open daily"}]}],
          "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana",
            "features": ["surveys", "lease_renewal", "move_in_reports", "maintenance", "payments", "visitors", "authorized_entrants", "reservable_spaces", "packages"],
            "clickpay_redirect_url": "https://pay.example/sso", "rent_card": {"balance": "$1,250.00", "due_by": "Due by June 1"},
            "lease_renewal_offer_card": {"id": "o1", "due_by": "Answer by July 1"}, "survey_card": {"id": "s1", "name": "Move-in survey", "due_by": "Soon"},
            "maintenance_reviews": [{"id": "mr1", "summary": "Leaky faucet"}], "packages": [{"id": "p1", "description": "Front desk parcel"}],
            "move_in_report": {"id": "m1", "token": "t1", "is_closed": true, "rooms": [{"id": "room1", "name": "Kitchen"}]},
            "visitors": [{"name": "Ada Guest"}], "authorized_entrants": [{"name": "Rex Walker", "company": "Dog Walkers Inc."}],
            "reservations": [{"id": "r1", "title": "Gym"}], "maintenance_requests": [{"summary": "Broken light"}]}]}"""
    }
}
