/*
 * Shows community posts in two tabs: position 0 loads through BasicApiRequest and position 1
 * through ApiRequestWithRefresh. Tab selection, swipe-to-refresh and onResume all read the
 * selected tab position and call the matching loader, but only the swipe passes forceRefresh =
 * true. Each loader's callback parses the JSON into posts, replaces the adapter's items, stops the
 * swipe spinner and shows the empty-state layout when the list is empty or the request fails.
 * Reply and conversation taps from the adapter each build a MessageThread flagged as a community
 * post and open MessageThreadActivity.
 */
package com.garberen.android.ui.home.bulletin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.google.android.material.tabs.TabLayout
import com.garberen.android.analytics.AmplitudeTracker
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RequestCallback
import com.garberen.android.api.requests.ApiRequestWithRefresh
import com.garberen.android.api.requests.BasicApiRequest
import com.garberen.android.base.NavDrawerActivity
import com.garberen.android.model.MessageThread
import com.garberen.android.model.messagable.CommunityPostMessagable as CommunityPost
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.util.visible
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_bulletin.*
import kotlinx.android.synthetic.main.view_nav_drawer_app_bar.*

import org.json.JSONObject

class BulletinActivity : NavDrawerActivity() {

  override val screenName = "Bulletin"

  /**
   * Built on first access, which is the assignment to bulletinRecycler in onCreate; the two click
   * handlers are bound as method references.
   */
  val adapter by lazy {
    BulletinAdapter(
        this::onReplyClick,
        this::onConversationClick
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_bulletin)

    navDrawerToolbar.inflateMenu(R.menu.menu_bulletin)
    // Returns true only for the add item, so any other menu item is reported as unhandled.
    navDrawerToolbar.setOnMenuItemClickListener { item ->
      when (item.itemId) {
        R.id.bulletinMenuAdd -> {
          startActivity(CreateCommunityPostActivity.newIntent(this))
          return@setOnMenuItemClickListener true
        }
      }
      return@setOnMenuItemClickListener false
    }

    bulletinRecycler.adapter = adapter

    // Refreshes whichever tab is selected; a position other than 0 or 1 starts no request.
    bulletinSwipeLayout.setOnRefreshListener {
      when (navDrawerTabLayout.selectedTabPosition) {
        0 -> this.loadMyPosts(forceRefresh = true)
        1 -> this.loadAllPosts(forceRefresh = true)
      }
    }
    bulletinSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright)

    navDrawerTabLayout.visible(true)
    navDrawerTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      // Also swaps the empty-state text, so the message matches the tab. Reselecting the current
      // tab does nothing, so it triggers no reload.
      override fun onTabSelected(tab: TabLayout.Tab) {
        when (tab.position) {
          0 -> {
            loadMyPosts(forceRefresh = false)
            bulletinNoPostsText.setText(R.string.no_my_community_posts_message)
          }
          1 -> {
            loadAllPosts(forceRefresh = false)
            bulletinNoPostsText.setText(R.string.no_community_posts_message)
          }
        }
      }

      override fun onTabReselected(tab: TabLayout.Tab) {
      }

      override fun onTabUnselected(tab: TabLayout.Tab) {
      }
    })

    attachScrollListener(bulletinRecycler)

    val appBarLayout = navDrawerAppBarLayout
    // Fires on every layout pass until the app bar has a non-zero size, then removes itself, so
    // the elevation is set just once.
    appBarLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // Apply the elevation once the app bar has been measured.
        if (appBarLayout.measuredWidth > 0 && appBarLayout.measuredHeight > 0) {
          appBarLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
          appBarLayout.elevation = appBarElevation
        }
      }
    })

    // Clears only the logo's right margin; its other margins keep their layout values.
    val logoLayoutParams = (navDrawerToolbarLogo.layoutParams as ViewGroup.MarginLayoutParams)
    logoLayoutParams.rightMargin = 0
    navDrawerToolbarLogo.layoutParams = logoLayoutParams
  }

  override fun onResume() {
    super.onResume()
    // Reloads the current tab without forcing a refresh, so returning from post creation or a
    // thread re-queries the posts.
    when (navDrawerTabLayout.selectedTabPosition) {
      0 -> this.loadMyPosts(forceRefresh = false)
      1 -> this.loadAllPosts(forceRefresh = false)
    }
  }

  override fun getContentRoot(): ViewGroup {
    return bulletinContainer
  }

  private fun loadMyPosts(forceRefresh: Boolean) {
    // The callback is tied to bulletinRecycler and an error string, which the base class's
    // onFailure receives through the super call.
    val callback = object : RequestCallback(bulletinRecycler, R.string.error_refreshing_community_posts) {
      override fun onSuccess(jsonResult: JSONObject) {
        val communityPosts = CommunityPost.fromJson(jsonResult)
        showPosts(communityPosts)
        bulletinSwipeLayout.isRefreshing = false
        // An empty result shows the no-posts layout; a non-empty one hides it.
        bulletinNoPostsLayout.visible(communityPosts.isEmpty())
      }

      override fun onFailure(
          code: Int?,
          message: String?,
          failedRequest: ApiRequest,
          response: JSONObject?
      ) {
        super.onFailure(code, message, failedRequest, response)
        bulletinSwipeLayout.isRefreshing = false
        // Failure shows the empty-state layout but does not clear the adapter, so the last shown
        // items stay set.
        bulletinNoPostsLayout.visible(true)
      }
    }
    val request = BasicApiRequest(callback)
    // refresh() is called before execute() only when forced; otherwise the request runs as built.
    if (forceRefresh) {
      request.refresh()
    }
    request.execute()
  }

  private fun loadAllPosts(forceRefresh: Boolean) {
    val callback = object : RequestCallback(bulletinRecycler, R.string.error_refreshing_community_posts) {
      override fun onSuccess(jsonResult: JSONObject) {
        val communityPosts = CommunityPost.fromJson(jsonResult)
        showPosts(communityPosts)
        bulletinSwipeLayout.isRefreshing = false
        bulletinNoPostsLayout.visible(communityPosts.isEmpty())
      }

      override fun onFailure(
          code: Int?,
          message: String?,
          failedRequest: ApiRequest,
          response: JSONObject?
      ) {
        super.onFailure(code, message, failedRequest, response)
        bulletinSwipeLayout.isRefreshing = false
        bulletinNoPostsLayout.visible(true)
      }
    }
    val request = ApiRequestWithRefresh(callback)
    // This request takes a forceRefresh property rather than a refresh() call.
    request.forceRefresh = forceRefresh
    request.execute()
  }

  private fun onReplyClick(communityPost: CommunityPost) {
    // Logs the reply with the post id before opening the thread; the conversation path logs
    // nothing.
    AmplitudeTracker.trackBulletinReply(communityPost.id)
    val thread = MessageThread(communityPost)
    thread.isCommunityPost = true
    startActivity(MessageThreadActivity.createIntent(this, thread))
  }

  private fun onConversationClick(communityPost: CommunityPost) {
    val thread = MessageThread(communityPost)
    thread.isCommunityPost = true
    // Unlike a reply, this copies the post's subject into the thread.
    thread.subject = communityPost.subject
    startActivity(MessageThreadActivity.createIntent(this, thread))
  }

  private fun showPosts(communityPosts: List<CommunityPost>) {
    // Replaces the whole list; posts are not merged with earlier results.
    adapter.items = communityPosts
  }

  companion object {
    @JvmStatic
    fun createIntent(context: Context, snackbarMessage: Int? = null): Intent {
      val intent = Intent(context, BulletinActivity::class.java)
      // The resource id is resolved to a string here; a null id adds no extra.
      snackbarMessage?.let {
        intent.putExtra("md.extras.snackbar_message", context.getString(it))
      }
      return intent
    }
  }
}
