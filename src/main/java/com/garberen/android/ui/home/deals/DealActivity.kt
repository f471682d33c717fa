/*
 * Shows a single Deal that arrives as a parcelable extra, and closes at once when the extra is
 * absent. onCreate fills the cover image, the toolbar title and the HTML details, then wires the
 * redeem button by the deal's redemption type. A web type opens the deal's URL in a custom tab,
 * while an instructions type shows a dialog whose WebView loads a redemption page from the API.
 * The dialog and its WebView are lazy, and the WebView is found inside the dialog's custom view,
 * so it depends on the dialog. The dialog is hidden on pause and kept for reuse, and it is
 * dismissed and its WebView destroyed on destroy.
 */
package com.garberen.android.ui.home.deals

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Html
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.appbar.AppBarLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.api.Api
import com.garberen.android.api.RequestHeaders
import com.garberen.android.model.Deal
import com.garberen.android.analytics.EventTracker
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.HtmlImageGetter
import com.garberen.android.util.loadImage
import com.garberen.android.util.visible
import com.garberen.onelakeplace.R

class DealActivity : BrandedActivity() {
    companion object DealIntentFactory {
        /**
         * The extra key must match the one read in onCreate, or the activity finishes at once.
         */
        fun createIntent(context: Context, deal: Deal) : Intent {
            return Intent(context, DealActivity::class.java).apply {
                putExtra("md.extras.deal", deal)
            }
        }
    }

    override val screenName: String = ""

    /**
     * Automatic screen tracking is turned off, and the view is recorded explicitly through
     * EventTracker in onCreate instead.
     */
    override fun shouldTrackScreen(): Boolean = false

    /** True if the app bar is fully expanded */
    private var appBarExpanded = false

    /** The deal redemption dialog */
    private val redemptionDialog by lazy {
        // With noAutoDismiss, the Done button hides the dialog instead of dismissing it, so the
        // same dialog and the page already loaded in its WebView are reused on the next show.
        MaterialDialog(this)
                .customView(R.layout.dialog_deal_redemption)
                .positiveButton(R.string.deal_redemption_dialog_button_text_done) { dialog -> dialog.hide() }
                .noAutoDismiss()
    }

    /** The deal redemption dialog's WebView */
    private val redemptionWebView by lazy {
        // The first access builds the redemption dialog. findViewById may return null, so the
        // WebView is nullable and every caller uses safe calls.
        val view = redemptionDialog.getCustomView()
        val progressBar = view.findViewById<ProgressBar>(R.id.dealRedemptionLoadingProgressBar)

        val webView = view.findViewById<WebView>(R.id.dealRedemptionWebView)
        webView?.webViewClient = RedemptionWebViewClient(progressBar, webView)

        webView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deal)

        // The return exits onCreate from inside run, so no view is set up for a missing deal.
        val deal = intent.extras?.getParcelable<Deal>("md.extras.deal") ?: run {
            // Exit if there is no Deal to display
            finish()
            return
        }

        // Record that the deal was viewed
        EventTracker.DealTracker.trackView(deal)

        // Notify the AppBar on expand or collapse
        findViewById<AppBarLayout>(GarbeRenViewIds.dealsAppBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, offset ->
            appBarExpanded = offset == 0
        })

        // Assign the back button behavior
        findViewById<Toolbar>(GarbeRenViewIds.dealToolbar).setNavigationOnClickListener { onBackPressed() }

        // Load the cover image
        findViewById<ImageView>(GarbeRenViewIds.dealCoverImage).apply {
            loadImage(deal.coverImageUrl)
        }

        // Assign the title
        findViewById<Toolbar>(GarbeRenViewIds.dealToolbar).apply {
            title = deal.title
        }

        // Assign the details and handle images
        findViewById<TextView>(GarbeRenViewIds.dealDetails).apply {
            // On API 24 and above the overload that takes flags is used, and older versions use
            // the flagless overload; both get an HtmlImageGetter bound to this TextView so that
            // embedded images can load into it.
            val source = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                Html.fromHtml(deal.details, Html.FROM_HTML_MODE_COMPACT, HtmlImageGetter(this@DealActivity, this), null)
            else
                Html.fromHtml(deal.details, HtmlImageGetter(this@DealActivity, this), null)

            text = source
        }

        // The redemption behavior depends on the kind of Deal
        val redeemButton = findViewById<Button>(GarbeRenViewIds.dealRedeemButton)
        redeemButton.setOnClickListener {
            // Redemption types other than "web" and "instructions" make the button do nothing.
            when (deal.redemptionType) {
                "web" -> launchWebDeal(deal)
                "instructions" -> showRedemptionDialog(deal)
                else -> Unit
            }
        }
    }

    override fun onPause() {
        super.onPause()
        redemptionDialog.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog kept for reuse and its WebView are released with the screen.
        redemptionDialog.dismiss()
        // The WebView is destroyed after the dialog that contains it has been dismissed.
        redemptionWebView?.destroy()
    }

    /**
     * Launches the redemption URL of a web [Deal]
     */
    private fun launchWebDeal(deal: Deal) {
        // A web deal without a URL throws IllegalArgumentException with this message, before any
        // redemption is tracked or launched.
        val redemptionUrl = requireNotNull(deal.redemptionUrl) { "Web deal does not have a URL" }
        EventTracker.DealTracker.trackRedemption(deal)
        CustomTabLauncher.openUrl(redemptionUrl, this)
    }

    /**
     * Shows the Deal Redemption Dialog
     */
    private fun showRedemptionDialog(deal: Deal) {
        // For example, a deal with id 42 gives Api.url followed by "deals/42/redeem_webview.html".
        val url = "${Api.url}deals/${deal.id}/redeem_webview.html"

        redemptionWebView?.apply {
            // Only load the page the first time the dialog is shown
            if (this.url == null)
                loadUrl(url, RequestHeaders.baseHeaders)
        }

        redemptionDialog.show()
    }

    /**
     * onPageStarted shows the progress bar and onPageFinished hides it. After loading, the
     * WebView's height is set to WRAP_CONTENT, and reassigning layoutParams requests a new layout
     * so the view fits the content.
     */
    private class RedemptionWebViewClient(val progressBar: ProgressBar?, val webView: WebView?) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            progressBar?.visible(false)

            webView?.apply {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams = layoutParams
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            progressBar?.visible(true)
        }
    }
}
