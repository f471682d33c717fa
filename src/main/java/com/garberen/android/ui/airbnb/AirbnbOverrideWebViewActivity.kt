/*
 * Shows a page given by URL and title intent extras in a WebView, keeping every followed link
 * inside that same WebView. intentFor is how callers build the intent, since the extra keys are
 * private. If either extra is missing or is not a String, onCreate logs an error to Sentry and
 * calls finish. OverrideUrlClient reloads each requested URL into the view itself. The back button
 * steps through the WebView's history before it leaves the screen.
 */
package com.garberen.android.ui.airbnb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.SentryLogger
import com.garberen.onelakeplace.R

class AirbnbOverrideWebViewActivity : BrandedActivity() {

    override val screenName: String = "Airbnb WebView"

    companion object {

        private const val airbnbTitleExtra = "com.garberen.extra.airbnb_title"

        private const val overrideUrlExtra = "com.garberen.extras.airbnb_override_url"

        fun intentFor(context: Context, title: String, overrideUrl: String) = Intent(
            context, AirbnbOverrideWebViewActivity::class.java
        )
            .putExtra(airbnbTitleExtra, title)
            .putExtra(overrideUrlExtra, overrideUrl)
    }

    /**
     * Pops WebView history first, so back returns to earlier pages before it closes the activity.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(GarbeRenViewIds.airbnbOverrideWebView).canGoBack()) {
            findViewById<WebView>(GarbeRenViewIds.airbnbOverrideWebView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_airbnb_override_web_view)

        // The cast "as? String" makes a wrongly typed extra count as missing; the run block logs
        // the error, calls finish and yields null.
        val webTitle = intent?.extras?.get(airbnbTitleExtra) as? String ?: run {
            SentryLogger.log("${AirbnbOverrideWebViewActivity::class.java.simpleName} started with invalid or missing extra $airbnbTitleExtra", "error")
            finish()
            null
        }

        val airbnbOverrideUrl = intent?.extras?.get(overrideUrlExtra) as? String ?: run {
            SentryLogger.log("${AirbnbOverrideWebViewActivity::class.java.simpleName} started with invalid or missing extra $overrideUrlExtra", "error")
            finish()
            null
        }

        findViewById<Toolbar>(GarbeRenViewIds.basicToolbar).title = webTitle

        // The toolbar navigation icon finishes at once, skipping WebView history, unlike the back
        // button.
        findViewById<Toolbar>(GarbeRenViewIds.basicToolbar).setNavigationOnClickListener { finish() }

        findViewById<WebView>(GarbeRenViewIds.airbnbOverrideWebView).settings.javaScriptEnabled = true

        findViewById<WebView>(GarbeRenViewIds.airbnbOverrideWebView).webViewClient = OverrideUrlClient()

        findViewById<WebView>(GarbeRenViewIds.airbnbOverrideWebView).loadUrl(airbnbOverrideUrl)
    }

    /**
     * Overrides both shouldOverrideUrlLoading overloads: the String form is used on older API
     * levels, and the WebResourceRequest form on API 24 and later.
     */
    class OverrideUrlClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            // Returning true after loadUrl keeps the navigation in this WebView rather than
            // handing it to the system.
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            view.loadUrl(request.url.toString())
            return true
        }
    }
}
