/*
 * Hosts the pets screens in a navigation host fragment, wiring the toolbar as the action bar so
 * the navigation controller drives its title and up arrow. The toolbar's navigation icon is tinted
 * to the theme's colorOnPrimary, and clicks on it are routed to back navigation. A progress
 * overlay is toggled through the public showProgress and hideProgress, and every destination
 * change hides it. Screen tracking is turned off for this activity.
 */
package com.garberen.android.ui.pets

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI.setupActionBarWithNavController
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.getThemedColor
import com.garberen.onelakeplace.R

class PetsActivity : BrandedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pets)
        setSupportActionBar(findViewById<Toolbar>(GarbeRenViewIds.basicToolbar))

        val navController = findNavController(this, R.id.pets_nav_host_fragment)

        // With an empty set of top-level destinations, every destination, the start one included,
        // shows an up arrow. No drawer is given, and the fallback up handler returns false.
        val appBarConfiguration = AppBarConfiguration(setOf<Int>(), null) { false }

        setupActionBarWithNavController(this, navController,appBarConfiguration)

        // Tint the up arrow with the theme's colorOnPrimary
        val navDrawable: Drawable? = findViewById<Toolbar>(GarbeRenViewIds.basicToolbar).navigationIcon
        // Reading the icon after setupActionBarWithNavController picks up the up arrow that call
        // sets. When there is no icon, no tint is applied.
        navDrawable?.setColorFilter(getThemedColor(com.google.android.material.R.attr.colorOnPrimary), PorterDuff.Mode.SRC_IN)

        // Don't show the progress bar when navigation is occuring
        navController.addOnDestinationChangedListener { _, _, _ -> hideProgress() }

        // Up clicks go to onBackPressed, so they pop the back stack like the system back key
        // rather than calling navigateUp.
        findViewById<Toolbar>(GarbeRenViewIds.basicToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Only on API 21 exactly, the indeterminate drawable is mutated so the tint does not
        // spread to other bars sharing it. It is then tinted with colorHomeAccent and set as the
        // progress drawable.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            val indicator = findViewById<ProgressBar>(GarbeRenViewIds.basicProgress).indeterminateDrawable.mutate()
            indicator.setColorFilter(ContextCompat.getColor(findViewById<ProgressBar>(GarbeRenViewIds.basicProgress).context, R.color.colorHomeAccent), PorterDuff.Mode.SRC_IN)
            findViewById<ProgressBar>(GarbeRenViewIds.basicProgress).progressDrawable = indicator
        }
    }

    fun hideProgress() {
        findViewById<FrameLayout>(GarbeRenViewIds.basicProgressBarLayout).visibility = View.GONE
    }

    fun showProgress() {
        findViewById<FrameLayout>(GarbeRenViewIds.basicProgressBarLayout).visibility = View.VISIBLE
    }

    override val screenName = ""

    /**
     * Returning false, together with the empty screenName, keeps this screen out of screen
     * tracking.
     */
    override fun shouldTrackScreen(): Boolean {
        return false
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PetsActivity::class.java)
        }
    }
}
