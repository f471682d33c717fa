/*
 * Intercepts navigations in the Airbnb calendar WebView. It runs the supplied callback only for
 * the exact re-auth scheme URL and lets every other URL load normally. The refresh layout is
 * passed on to its SwipeRefreshWebViewClient base.
 */
package com.garberen.android.ui.airbnb

import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garberen.android.util.SwipeRefreshWebViewClient

class AirbnbReAuthWebViewClient(
    private val handleAirbnbReAuthUrl: () -> Unit,
    swipeRefreshLayout: SwipeRefreshLayout
) : SwipeRefreshWebViewClient(swipeRefreshLayout) {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ): Boolean = handleReAuthUrl(url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleReAuthUrl(request.url.toString())
    }

    /**
     * Returning true cancels the WebView's load after the callback runs; false lets any other URL
     * load as usual.
     */
    private fun handleReAuthUrl(url: String): Boolean = if (isReAuthUrl(url)) {
        handleAirbnbReAuthUrl()
        true
    } else {
        false
    }

    private fun isReAuthUrl(url: String) = url == "exampleapp-building://airbnb_reauth"
}
