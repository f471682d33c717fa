/*
 * Shows one building tile item in a WebView, picking how to render it from a type string passed
 * through the launch intent. createIntent packs type, content and title as extras; onCreate reads
 * them back, logs to SentryLogger and finishes if any is missing, then either renders content as
 * inline HTML or loads it as a URL. The type and content fields assigned in onCreate are read
 * again later by screen tracking and the options menu. HTML tiles send link taps to
 * CustomTabLauncher through ExternalLinkClient, while URL tiles keep navigation inside the WebView
 * through InlineLinkClient.
 */
package com.garberen.android.ui.home.myunit.buildingtiles

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.SentryLogger
import com.garberen.onelakeplace.R

class TileItemActivity : BrandedActivity() {

    /**
     * Tile kind: "html" renders markup inline, "lyft" and "web" load a URL, and any other value
     * closes the screen.
     */
    private lateinit var type: String
    private lateinit var content: String

    override val screenName = "Tile HTML"

    /**
     * Screen views are reported only for HTML tiles, so URL tiles are not tracked under this
     * screen name.
     */
    override fun shouldTrackScreen(): Boolean {
        return type == "html"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tile_item)

        // Each extra is read with a safe cast, so a value of the wrong type counts as missing; the
        // activity then finishes and onCreate returns before any view setup.
        type = intent?.extras?.get(EXTRA_TYPE) as? String
            ?: run { SentryLogger.log("${TileItemActivity::class.java.simpleName} started with invalid or missing extra $EXTRA_TYPE", "error"); finish(); return }
        content = intent?.extras?.get(EXTRA_CONTENT) as? String
            ?: run { SentryLogger.log("${TileItemActivity::class.java.simpleName} started with invalid or missing extra $EXTRA_CONTENT", "error"); finish(); return }
        val title = intent?.extras?.get(EXTRA_TITLE) as? CharSequence
            ?: run { SentryLogger.log("${TileItemActivity::class.java.simpleName} started with invalid or missing extra $EXTRA_TITLE", "error"); finish(); return }

        setTitle(title)

        supportActionBar?.let {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // JavaScript is enabled for both HTML and URL content, and the scrollbars are drawn over
        // the content and kept visible.
        findViewById<WebView>(GarbeRenViewIds.tileItemWebView).settings.javaScriptEnabled = true
        findViewById<WebView>(GarbeRenViewIds.tileItemWebView).scrollBarStyle =
            View.SCROLLBARS_OUTSIDE_OVERLAY
        findViewById<WebView>(GarbeRenViewIds.tileItemWebView).isScrollbarFadingEnabled = false

        when (type) {
            "html" -> {
                // The markup is handed over as data with an explicit UTF-8 charset rather than
                // fetched from a URL.
                findViewById<WebView>(GarbeRenViewIds.tileItemWebView).loadData(
                    content,
                    "text/html; charset=utf-8",
                    "UTF-8"
                )
                findViewById<WebView>(GarbeRenViewIds.tileItemWebView).webViewClient =
                    ExternalLinkClient()
            }
            "lyft", "web" -> {
                if (content.isEmpty()) {
                    SentryLogger.log("A Web Tile has empty content", "error")
                }
                if (!content.startsWith("http://") && !content.startsWith("https://")) {
                    content = "http://$content"
                }
                findViewById<WebView>(GarbeRenViewIds.tileItemWebView).loadUrl(content)
                findViewById<WebView>(GarbeRenViewIds.tileItemWebView).webViewClient =
                    InlineLinkClient()
            }
            else -> {
                SentryLogger.log("TileItemActivity cannot handle type: $type", "error")
                finish()
                return
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The open-with menu is added for "web" tiles only, not for "lyft" or "html" ones.
        if (type == "web") {
            menuInflater.inflate(R.menu.menu_web_page, menu)

            // Tint the open-with icon white.
            val item = menu.findItem(R.id.action_open_with)
            val drawable = item.icon
            // mutate gives this icon its own drawable state, so the white tint does not carry over
            // to other uses of the same resource.
            drawable.mutate()
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_open_with -> {
                // Opens the current content in whichever app handles ACTION_VIEW for that URI.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    companion object {
        private const val EXTRA_TYPE = "com.garberen.android.extras.tile_item.type"
        private const val EXTRA_CONTENT = "com.garberen.android.extras.tile_item.content"
        private const val EXTRA_TITLE = "com.garberen.android.extras.tile_item.title"

        /**
         * The title goes in as a String and is read back as a CharSequence, which the safe cast in
         * onCreate accepts.
         */
        @JvmStatic
        fun createIntent(context: Context, type: String, content: String, title: String): Intent =
            Intent(context, TileItemActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_TITLE, title)
    }

    /**
     * Keeps every navigation inside the same WebView; both the url-string and the request-based
     * callbacks are overridden, and returning true marks the load as handled here.
     */
    class InlineLinkClient : WebViewClient() {
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String
        ): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            view.loadUrl(request.url.toString())
            return true
        }
    }

    /**
     * Sends every tapped link to CustomTabLauncher instead of navigating the WebView; returning
     * true stops the in-view load.
     */
    class ExternalLinkClient : WebViewClient() {
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String
        ): Boolean {
            CustomTabLauncher.openUrl(url, view.context)
            return true
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            CustomTabLauncher.openUrl(request.url.toString(), view.context)
            return true
        }
    }
}
