package com.garberen.android.ui.home.deals

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garberen.android.TestBackend
import com.garberen.android.model.Deal
import com.garberen.android.util.GsonProvider
import com.garberen.onelakeplace.R
import com.garberen.standin.StandInServer
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The tall screen matters because `findViewHolderForAdapterPosition` returns null for rows that
 * are not laid out, and the `!!` calls in `companies()` and the tests would then throw.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // room for every row
class MarketTest {
    /**
     * d1 and d2 are featured and d3 is not, and Fitness holds d2 and d3. The counts the tests
     * expect come from this: a featured pager of 2, 3 chips, and 3 items (header plus two rows)
     * after filtering.
     */
    private val data = """{"buildings": [{"id": "b1", "name": "One Lake Place"}],
      "users": [{"id": "u1", "building_id": "b1", "name": "Dana Rivera"}],
      "deal_categories": [{"name": "Dining", "icon": "icon-dining"}, {"name": "Fitness", "icon": "icon-dumbbell"}],
      "deals": [
        {"id": "d1", "title": "Two for one", "details": "<b>Any</b> main course", "redemption_type": "web",
         "redemption_url": "https://example.com/redeem/d1", "category": "Dining", "company_name": "Bistro", "subtitle": "Mains", "is_featured": true},
        {"id": "d2", "title": "Free class", "details": "First class free", "redemption_type": "instructions",
         "redemption_instructions": "Show this screen at the desk", "category": "Fitness", "company_name": "Gym", "subtitle": "Classes", "is_featured": true},
        {"id": "d3", "title": "Half off", "details": "Half off a month", "redemption_type": "web",
         "redemption_url": "https://example.com/redeem/d3", "category": "Fitness", "company_name": "Yoga Loft", "subtitle": "Months"}]}"""
    /**
     * JUnit creates a fresh instance for each test, so every test gets an unmodified server.
     */
    private val server: StandInServer = TestBackend.start(data)

    @After
    fun stop() = server.stop()

    private fun market(): RecyclerView {
        TestBackend.signIn(server, "u1")
        val recycler = Robolectric.buildActivity(MarketActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.dealsRecycler)
        // Waiting only on `itemCount > 1` would pass before row 1 is bound. The second check makes
        // sure the view holder exists before tests read its text.
        TestBackend.waitFor { recycler.adapter!!.itemCount > 1 && recycler.findViewHolderForAdapterPosition(1) != null }
        return recycler
    }

    /**
     * Starts at 1 to skip the header, so the result lists only deal rows, in adapter order.
     */
    private fun RecyclerView.companies() = (1 until adapter!!.itemCount).map {
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.dealCompany).text.toString()
    }

    private fun deal(id: String): DealActivity {
        // The app's own Gson turns the server's JSON into a `Deal`, so the intent carries the same
        // fields the server would send.
        val deal = GsonProvider.gson.fromJson(server.find("deals", id), Deal::class.java)
        return Robolectric.buildActivity(DealActivity::class.java, DealActivity.createIntent(getApplicationContext(), deal)).setup().get()
    }

    @Test
    fun marketShowsFeaturedAndAllDeals() {
        val recycler = market()
        // Expected order matches the order of the deals in `data`.
        assertEquals(listOf("Bistro", "Gym", "Yoga Loft"), recycler.companies())
        val header = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(2, header.findViewById<ViewPager>(R.id.dealsHeaderFeaturedPager).adapter!!.count)
        assertEquals("Bistro", header.findViewById<TextView>(R.id.rowFeaturedDealCompany).text.toString())
    }

    @Test
    fun reboundHeaderPagesThroughTheLongerFeaturedList() {
        val holder = market().findViewHolderForAdapterPosition(0) as DealsViewHolder
        // The holder is rebound by hand with all three deals as the first argument and an empty
        // list as the second. The test then checks that the pager picks up a third page it did not
        // have before.
        holder.bind(listOf("d1", "d2", "d3").map { GsonProvider.gson.fromJson(server.find("deals", it), Deal::class.java) }, emptyList())
        holder.itemView.findViewById<ViewPager>(R.id.dealsHeaderFeaturedPager).currentItem = 2
        assertEquals("Yoga Loft", holder.itemView.findViewById<TextView>(R.id.rowFeaturedDealCompany).text.toString())
    }

    @Test
    fun categoryChipFiltersTheGrid() {
        val recycler = market()
        val chips = recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<LinearLayout>(R.id.categoriesLayout)
        assertEquals(3, chips.childCount) // "All" and the two categories
        // Child 2 is Fitness: chips are "All", then Dining, then Fitness.
        chips.getChildAt(2).performClick()
        // 3 items means the header plus d2 and d3.
        TestBackend.waitFor { recycler.adapter!!.itemCount == 3 && recycler.findViewHolderForAdapterPosition(2) != null }
        assertEquals(listOf("Gym", "Yoga Loft"), recycler.companies())
        chips.getChildAt(0).performClick()
        // Tapping "All" brings the count back to header plus three deals.
        TestBackend.waitFor { recycler.adapter!!.itemCount == 4 }
    }

    @Test
    fun dealOpensWithItsDetails() {
        val recycler = market()
        // Position 3 is the third deal row, d3.
        recycler.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // Robolectric records the started intent instead of launching it. The test replays that
        // intent into a real `DealActivity` to check what the click sent.
        val intent = shadowOf(recycler.context as MarketActivity).nextStartedActivity
        val activity = Robolectric.buildActivity(DealActivity::class.java, intent).setup().get()
        assertEquals("Half off", activity.findViewById<Toolbar>(R.id.dealToolbar).title)
        assertEquals("Half off a month", activity.findViewById<TextView>(R.id.dealDetails).text.toString())
    }

    @Test
    fun webDealRedeemsInTheBrowser() {
        // `deal()` does not sign in the way `market()` does, so this test signs in itself.
        TestBackend.signIn(server, "u1")
        val activity = deal("d1")
        activity.findViewById<View>(R.id.dealRedeemButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/redeem/d1", intent.dataString)
    }

    @Test
    fun instructionsDealShowsTheRedeemPageInADialog() {
        TestBackend.signIn(server, "u1")
        val activity = deal("d2")
        activity.findViewById<View>(R.id.dealRedeemButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val shadow = shadowOf(dialog.findViewById<WebView>(R.id.dealRedemptionWebView))
        assertEquals(server.baseUrl() + "api/deals/d2/redeem_webview.html", shadow.lastLoadedUrl)
        // The request is replayed with only the extra headers the WebView was given. It passes
        // only if those headers are enough for the server to return a page holding d2's
        // instructions.
        val request = Request.Builder().url(shadow.lastLoadedUrl).headers(Headers.of(shadow.lastAdditionalHttpHeaders)).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body()!!.string().contains("Show this screen at the desk")) }
    }

    @Test
    fun marketShowsTheServersErrorWhenDealsFail() {
        // This test never signs in. The deals request is refused, and the snackbar shows the
        // server's own error text.
        val activity = Robolectric.buildActivity(MarketActivity::class.java).setup().get()
        TestBackend.waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Unauthorized", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
