/*
 * Sets up the shared app bar once a main screen's onCreate has inflated its layout. It tints the
 * bar with a stored colour, opens a popup of the main screens from the menu button, and shows a
 * handed-over message once. Subclasses supply the view that snackbars go in and a title that also
 * serves as the screenName BrandedActivity asks for. Moves between screens use CLEAR_TOP, so any
 * screens above an existing copy of the target are closed.
 */
package com.garberen.android.base

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.annotation.ColorInt
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.model.User
import com.garberen.android.ui.home.bulletin.BulletinActivity
import com.garberen.android.ui.home.deals.MarketActivity
import com.garberen.android.ui.home.myunit.HomeScreenActivity
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.ui.messages.MessagesActivity
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.dpToPx
import com.garberen.android.util.showSnackbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.garberen.onelakeplace.R

/**
 * The scaffold of the main screens (home, bulletin, market, settings): the app bar from
 * view_nav_drawer_app_bar, whose menu button leads between them, and the message that another
 * screen hands over in the extra "md.extras.snackbar_message".
 */
abstract class NavDrawerActivity : BrandedActivity() {

    /** The view that snackbars are shown in. */
    abstract fun getContentRoot(): ViewGroup

    /**
     * Empty unless a subclass overrides it, and screenName is then empty too.
     */
    open val screenTitle: String = ""

    override val screenName: String
        get() = screenTitle

    val appBarElevation: Float
        get() = dpToPx(4).toFloat()

    /**
     * Lazy, so the store is first made in onPostCreate, once the activity has its Context; a
     * property initializer would call getSharedPreferences before the activity is attached.
     */
    val themeStore by lazy { ThemeStore(this) }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after onCreate, so setContentView has already placed the bar. A layout
        // without navDrawerAppBarLayout skips the whole set-up, the menu button included.
        val appBar = findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout) ?: return
        themeStore.color?.let { appBar.setBackgroundColor(it) }
        // Any layout that has the app bar must also have the menu button view, since this call is
        // not null-checked.
        findViewById<View>(R.id.navDrawerToolbarHamburgerLayout).setOnClickListener { showDestinations(it) }
        // Skipped when state is restored, because a recreated activity can get its launch intent
        // back with the extra still in it, and the message would show twice.
        if (savedInstanceState == null) showSnackbarMessage(intent)
    }

    /**
     * onPostCreate does not run again for an existing instance, so a message in a new intent is
     * shown from here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showSnackbarMessage(intent)
    }

    private fun showSnackbarMessage(intent: Intent?) {
        intent?.getStringExtra(EXTRA_SNACKBAR_MESSAGE)?.let {
            showSnackbar(getContentRoot(), it, Snackbar.LENGTH_LONG)
            // Removing the extra means a later read of this same Intent finds no message.
            intent.removeExtra(EXTRA_SNACKBAR_MESSAGE)
        }
    }

    private fun showDestinations(anchor: View) {
        PopupMenu(this, anchor).apply {
            inflate(R.menu.menu_nav_drawer)
            setOnMenuItemClickListener { item ->
                val screen = DESTINATIONS.getValue(item.itemId)
                // Choosing the screen already shown does nothing instead of relaunching it.
                if (screen != this@NavDrawerActivity.javaClass) {
                    startActivity(Intent(this@NavDrawerActivity, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
                // Returning true marks the click as handled.
                true
            }
            show()
        }
    }

    /** Raises the app bar while the list is scrolled away from its top. */
    fun attachScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) tests upward: at the very top it is false and the
                // elevation drops to 0; one pixel down it turns true and the bar rises to
                // appBarElevation.
                findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout).elevation =
                    if (recyclerView.canScrollVertically(-1)) appBarElevation else 0f
            }
        })
    }

    fun setFabExtended(extended: Boolean) {
        // Does nothing on screens whose layout has no iWantToFAB button.
        findViewById<ExtendedFloatingActionButton>(R.id.iWantToFAB)?.let { if (extended) it.extend() else it.shrink() }
    }

    fun setStatusBarColor(@ColorInt color: Int) {
        window.statusBarColor = color
    }

    /** Shows the unread-messages dot when the user has unread messages. */
    fun updateUser(user: User) {
        // An unreadCount of 0 hides the dot, 1 or more shows it; on a layout without the dot
        // nothing happens.
        findViewById<View>(R.id.navDrawerToolbarNotificationDot)?.isVisible = user.unreadCount > 0
    }

    /** The colour the app bar takes instead of the theme's; "" clears it. */
    class ThemeStore(activity: NavDrawerActivity) {
        /**
         * Every activity's store reads the same file, so a colour set on one screen tints every
         * screen's bar.
         */
        private val prefs = activity.getSharedPreferences("theme_store", MODE_PRIVATE)

        /**
         * An empty or missing value means no override. Any other value goes to Color.parseColor,
         * which accepts forms such as "#RRGGBB" and throws IllegalArgumentException on text it
         * cannot parse.
         */
        val color: Int?
            get() = prefs.getString(KEY_COLOR, "")?.takeIf { it.isNotEmpty() }?.let { Color.parseColor(it) }

        /**
         * apply() writes in the background, and the new colour shows only when a screen next runs
         * onPostCreate.
         */
        fun setColor(hex: String) = prefs.edit().putString(KEY_COLOR, hex).apply()

        private companion object {
            const val KEY_COLOR = "override_color"
        }
    }

    companion object {
        /**
         * Read with getStringExtra, so the message must be put as a String; an Int resource id
         * under this key shows nothing.
         */
        const val EXTRA_SNACKBAR_MESSAGE = "md.extras.snackbar_message"

        /** The screens the menu leads to, by the class that shows each. */
        private val DESTINATIONS = mapOf(
            R.id.navDrawerHome to HomeScreenActivity::class.java,
            R.id.navDrawerBulletin to BulletinActivity::class.java,
            R.id.navDrawerMessages to MessagesActivity::class.java,
            R.id.navDrawerMarket to MarketActivity::class.java,
            R.id.navDrawerSettings to SettingsActivity::class.java
        )
    }
}
