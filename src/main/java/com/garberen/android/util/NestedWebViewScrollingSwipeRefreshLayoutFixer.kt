package com.garberen.android.util

import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Enables the root [SwipeRefreshLayout] only while the nested [WebView] is scrolled to the top.
 *
 * Register the fixer as a lifecycle observer; it listens for scroll changes between ON_START and
 * ON_STOP.
 */
class NestedWebViewScrollingSwipeRefreshLayoutFixer(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val nestedWebView: WebView
) : LifecycleObserver {
    /**
     * One listener instance is kept so onStop removes the same object onStart added.
     */
    private val scrollListener: ViewTreeObserver.OnScrollChangedListener

    init {
        // The refresh gesture is enabled only at scrollY 0, so pulling down inside a scrolled
        // WebView scrolls it instead of refreshing.
        scrollListener = ViewTreeObserver.OnScrollChangedListener {
            swipeRefreshLayout.isEnabled = nestedWebView.scrollY == 0
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() { swipeRefreshLayout.viewTreeObserver.addOnScrollChangedListener(scrollListener) }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() { swipeRefreshLayout.viewTreeObserver.removeOnScrollChangedListener(scrollListener) }
}
