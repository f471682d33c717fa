/*
 * Displays server-supplied HTML in a WebView built in code. The HTML and the screen name travel in
 * the arguments set by newInstance. The host calls canGoBack and goBack to step back through pages
 * opened inside it.
 */
package com.garberen.android.ui.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberen.android.Application
import com.garberen.android.util.ScopedFragment

/** Shows an HTML page sent by the server; its links open inside, so its history can be walked back. */
class WebViewFragment : ScopedFragment() {
    override val screenName: String
        get() = requireArguments().getString(SCREEN_NAME)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        WebView(requireContext()).apply {
            // A plain WebViewClient makes link taps load inside this WebView instead of handing
            // them off, which is what builds the history goBack walks.
            webViewClient = WebViewClient()
            // Relative links in the HTML resolve against the application's base URL.
            loadDataWithBaseURL(Application.getInstance().baseUrl, requireArguments().getString(HTML)!!, "text/html", "UTF-8", null)
        }

    /**
     * False before the view is created and after it is destroyed, since view is null then.
     */
    fun canGoBack() = (view as? WebView)?.canGoBack() == true

    fun goBack() {
        (view as? WebView)?.goBack()
    }

    companion object {
        private const val HTML = "html"
        private const val SCREEN_NAME = "screen_name"

        fun newInstance(html: String, screenName: String) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(HTML, html)
                putString(SCREEN_NAME, screenName)
            }
        }
    }
}
