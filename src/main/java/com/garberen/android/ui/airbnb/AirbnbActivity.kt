/*
 * Shows the current building's Airbnb calendar in a WebView loaded from the app's backend, and
 * hands off to an external browser for OAuth when the page asks for re-authorization. onCreate
 * sets up the toolbar and pull-to-refresh reload. It registers a lifecycle observer for nested
 * scrolling and installs AirbnbReAuthWebViewClient with startOAuth as its callback. Only then does
 * it load the first page. startOAuth builds the authorization URL from the building's airbnbUrl
 * plus a state value, opens it with ACTION_VIEW and finishes this screen.
 */
package com.garberen.android.ui.airbnb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.api.RequestHeaders
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.NestedWebViewScrollingSwipeRefreshLayoutFixer
import com.garberen.onelakeplace.R
import timber.log.Timber

class AirbnbActivity : BrandedActivity() {

    override val screenName: String = ""

    /**
     * Resolved lazily, so the current building is read the first time OAuth starts, not when the
     * activity is created.
     */
    private val airbnbUrl: String by lazy {
        Application.getInstance()
            .currentBuilding
            .airbnbUrl
    }

    private fun startOAuth() {
        val userId = Application.getInstance()
            .currentUser
            .id

        // The OAuth state carries the user id and the request UUID
        val state = "$userId|${RequestHeaders.instance.uuid()}"

        // The state is appended with "&", so airbnbUrl must already contain a query string; a user
        // id of 42 gives "...&state=42|<uuid>".
        val airbnbPageUrl = "$airbnbUrl&state=$state".apply {
            Timber.i(this)
        }

        Intent(Intent.ACTION_VIEW, Uri.parse(airbnbPageUrl)).run(::startActivity)

        // Finishing removes this screen from the back stack once the browser has been launched.
        finish()
    }

    /**
     * Never calls super, so back always launches the home screen instead of just closing this
     * activity.
     */
    override fun onBackPressed() {
        startActivity(HomeScreenActivity.createIntent(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_airbnb)

        findViewById<Toolbar>(GarbeRenViewIds.basicToolbar).title = "My Airbnb"

        findViewById<Toolbar>(GarbeRenViewIds.basicToolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<SwipeRefreshLayout>(GarbeRenViewIds.airbnbSwipeRefreshLayout).setOnRefreshListener {
            findViewById<WebView>(GarbeRenViewIds.airbnbCalendarWebView).reload()
        }

        lifecycle.addObserver(
            NestedWebViewScrollingSwipeRefreshLayoutFixer(
                findViewById<SwipeRefreshLayout>(GarbeRenViewIds.airbnbSwipeRefreshLayout),
                findViewById<WebView>(GarbeRenViewIds.airbnbCalendarWebView)
            )
        )

        // Set before loadUrl so that navigations from the very first page already pass through the
        // re-auth check.
        findViewById<WebView>(GarbeRenViewIds.airbnbCalendarWebView)
            .webViewClient = AirbnbReAuthWebViewClient(
            handleAirbnbReAuthUrl = this::startOAuth, swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(
                GarbeRenViewIds.airbnbSwipeRefreshLayout
            )
        )

        findViewById<WebView>(GarbeRenViewIds.airbnbCalendarWebView).settings.javaScriptEnabled = true

        // A missing intent data (null host) or any host other than "airbnb_access_denied" falls
        // through to the calendar page; baseUrl must end with "/" because the path is appended
        // directly.
        val initialUrl = when (intent.data?.host) {
            "airbnb_access_denied" -> {
                "${Application.getInstance().baseUrl}api/airbnb/access_denied"
            }
            else -> {
                "${Application.getInstance().baseUrl}api/airbnb/calendar"
            }
        }

        // The request headers are passed only with this initial load call.
        findViewById<WebView>(GarbeRenViewIds.airbnbCalendarWebView).loadUrl(initialUrl, RequestHeaders.instance.headers())
    }

    override fun isBrandingEnabled(): Boolean = false

    companion object {

        fun intentFor(context: Context) = Intent(context, AirbnbActivity::class.java)
    }
}
