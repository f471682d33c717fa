/*
 * Drives a SwipeRefreshLayout's spinner from a WebView's page loading. The spinner turns on when a
 * page starts, and turns off when the page finishes or when a resource or HTTP error arrives. Each
 * override updates the spinner before deferring to the default WebViewClient behavior, and errors
 * are logged at debug level.
 */
package com.garberen.android.util

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import timber.log.Timber

open class SwipeRefreshWebViewClient(swipeRefreshLayout: SwipeRefreshLayout) : WebViewClient() {

    private val refreshLayout = swipeRefreshLayout

    override fun onPageFinished(view: WebView?, url: String?) {
        refreshLayout.isRefreshing = false
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        refreshLayout.isRefreshing = true
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // This callback can also fire for failed subresources, so the spinner may stop before
        // onPageFinished.
        Timber.d("error: %s", error.toString())
        refreshLayout.isRefreshing = false
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Timber.d("errorResponse: %s", errorResponse?.data)
        refreshLayout.isRefreshing = false
        super.onReceivedHttpError(view, request, errorResponse)
    }
}
