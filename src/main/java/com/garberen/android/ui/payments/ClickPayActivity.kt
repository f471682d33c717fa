/*
 * Opens a payment page inside a WebView. It starts from a redirect URL passed in the launching
 * intent and appends the stored auth token as a query parameter. createIntent builds that intent.
 * onCreate reads the extra and installs a WebViewClient that keeps every navigation inside the
 * same WebView. A lazily created, non-cancelable progress dialog is shown on each page start,
 * hidden when certain pages finish or when the activity pauses, and dismissed on destroy.
 */
package com.garberen.android.ui.payments

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberen.android.AppPreferences
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.BrandedActivity
import com.garberen.onelakeplace.R
import timber.log.Timber

class ClickPayActivity : BrandedActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clickpay)

        val redirectUrl = intent.extras?.getString(EXTRA_REDIRECT_URL)

        // Without the extra there is nothing to load, so the activity closes before the WebView is
        // configured.
        if (redirectUrl == null) {
            finish()
            return
        }

        findViewById<WebView>(GarbeRenViewIds.paymentsWebview).settings.javaScriptEnabled = true

        findViewById<WebView>(GarbeRenViewIds.paymentsWebview).webViewClient = object : WebViewClient() {

            // Both overloads load the requested URL into this same WebView and return true, so
            // links stay in the activity instead of opening a browser. The String form is the
            // older callback that earlier platform versions invoke instead of the request form.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String) : Boolean {
                Timber.d("Loading url: $redirectUrl")
                webView.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                Timber.d("Loading url: $redirectUrl")
                webView.loadUrl(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingDialog.show()
            }

            // A null URL leaves the dialog unchanged. A finished URL that does not match the
            // pattern hides the dialog, and a matching one keeps it showing.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Timber.d(url ?: "unknown url")
                // The dialog stays up while still on the app's own host
                url?.let { if (!url.matches(".*residentportal.example.*".toRegex())) loadingDialog.hide() }
            }
        }

        val token = AppPreferences.getAuthToken()
        findViewById<WebView>(GarbeRenViewIds.paymentsWebview).loadUrl("$redirectUrl?auth_token=$token")
    }

    override fun onPause() {
        super.onPause()
        loadingDialog.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.dismiss()
    }

    /**
     * Created on first use by onPageStarted, onPause or onDestroy. setCancelable(false) stops the
     * back key from closing it while a page loads.
     */
    private val loadingDialog by lazy {
        ProgressDialog(this).apply {
            setMessage(getString(R.string.clickpay_loading))
            setCancelable(false)
        }
    }

    override val screenName = "Clickpay SSO"

    companion object {

        private const val EXTRA_REDIRECT_URL = "com.garberen.android.extras.redirect_url"

        fun createIntent(context: Context, redirectUrl: String): Intent {
            return Intent(context, ClickPayActivity::class.java).apply {
                putExtra(EXTRA_REDIRECT_URL, redirectUrl)
            }
        }
    }
}
