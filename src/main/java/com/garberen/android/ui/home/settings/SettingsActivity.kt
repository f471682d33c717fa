/*
 * Builds the settings screen. It binds the current user's details and gives each card a listener
 * object; most of these hold this activity and call back into it through startActivity,
 * startActivityForResult or showUrl. Hidden tap and long-press gestures sit on the user info
 * block. The change-photo flow returns through onActivityResult with request code 332, which runs
 * populateUserInfo again. The terms and privacy listeners share one lazily built web-view dialog
 * through showUrl, and that dialog is dismissed in onDestroy.
 */
package com.garberen.android.ui.home.settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.colorChooser
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.appbar.AppBarLayout
import com.garberen.android.Application
import com.garberen.android.ViewIds
import com.garberen.android.base.NavDrawerActivity
import com.garberen.android.util.loadImage
import com.garberen.android.util.toast
import com.garberen.onelakeplace.R

class SettingsActivity : NavDrawerActivity() {

    companion object {

        @JvmStatic
        fun intent(context: Context, message: Int? = null): Intent {
            var intent = Intent(context, SettingsActivity::class.java)

            if (message != null) {
                intent.putExtra(
                    "md.extras.snackbar_message",
                    context.getString(message)
                )
            }

            return intent
        }
    }

    override val screenName = "Settings"

    private var cacheTaps: Int = 0
    private var colorTaps: Int = 0

    /**
     * The dialog is built on first access and then reused for every URL, so all showUrl calls
     * share one WebView.
     */
    private val dialog by lazy {
        MaterialDialog(this).customView(R.layout.dialog_webview)
    }

    /**
     * The nullable return lets showUrl skip loading when the dialog's custom view has no view with
     * that id.
     */
    private fun dialogWebView(): WebView? {
        return dialog.getCustomView().findViewById<WebView>(R.id.settingsDialogWebView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 332 must match the request code used by ChangePhotoClickListener. The result code and
        // data are not checked, so the user info reloads whether or not the photo was changed.
        if (requestCode == 332) {
            populateUserInfo()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        populateUserInfo()

        // Every seventh tap on the user info clears the cache directory.
        findViewById<ConstraintLayout>(ViewIds.settingsUserInfoLayout).setOnClickListener {
            // Example: taps 7, 14 and 21 clear the cache, while taps 1 to 6 only add to the count.
            cacheTaps++
            if (cacheTaps % 7 == 0) {
                Application.getInstance().emptyCacheFolder()
                toast("Cleared the cache directory.")
            }
        }

        // Every third long press on the user info opens the override color picker.
        findViewById<ConstraintLayout>(ViewIds.settingsUserInfoLayout).setOnLongClickListener {
            // The picker opens on long presses 3, 6, 9 and so on; other long presses only add to
            // the count.
            colorTaps++
            if (colorTaps % 3 == 0) {
                MaterialDialog(this@SettingsActivity).show {
                    title(null, "Change the color")
                    colorChooser(
                        colors = intArrayOf(
                            Color.parseColor("#fc2828"),
                            Color.parseColor("#ff0fe7"),
                            Color.parseColor("#fca028"),
                            Color.parseColor("#00b324"),
                            Color.parseColor("#0037ff"),
                            Color.parseColor("#28cefc"),
                            Color.parseColor("#4953a4"),
                            Color.parseColor("#323972")
                        ),
                        allowCustomArgb = true,
                        showAlphaSelector = false
                    ) { _, color ->
                        val newColor = String.format("#%06X", 0xFFFFFF and color)
                        // The mask drops the alpha byte and %06X pads the result to six hex
                        // digits, so 0xFF00FF00 becomes "#00FF00". recreate() then rebuilds the
                        // activity so the stored color takes effect.
                        themeStore.setColor(newColor)
                        recreate()
                    }
                    positiveButton(null, "Set", null)
                    negativeButton(text = "Clear Override Color") {
                        // Stores an empty string in place of a color, then recreates the activity
                        // so the stored value is read again.
                        themeStore.setColor("")
                        recreate()
                    }
                }
            }
            // Returning true marks every long press as handled, including those that don't open
            // the picker, so the view does not also deliver a click and cacheTaps is not bumped by
            // it.
            true
        }

        // Each card gets its own listener instance with an interval of 500. The listeners keep a
        // reference to this activity so they can call back into it.
        findViewById<CardView>(ViewIds.settingsChangePhoto).setOnClickListener(
            ChangePhotoClickListener(500, this)
        )

        findViewById<CardView>(ViewIds.settingsNotification).setOnClickListener(
            NotificationClickListener(500, this)
        )

        findViewById<CardView>(ViewIds.settingsFeedback).setOnClickListener(
            FeedbackClickListener(500, this)
        )

        findViewById<CardView>(ViewIds.settingsTermsOfService).setOnClickListener(
            TermsClickListener(500, this)
        )

        findViewById<CardView>(ViewIds.settingsPrivacyPolicy).setOnClickListener(
            PrivacyClickListener(500, this)
        )

        // The sign-out listener takes no activity reference; it calls the Application singleton
        // directly.
        findViewById<CardView>(ViewIds.settingsSignOut).setOnClickListener(
            SignOutClickListener(500)
        )

        findViewById<TextView>(ViewIds.settingsBuildInfoVersionText).also {
            it.text = getString(R.string.settings_build_version, "3.21")
        }

        findViewById<TextView>(ViewIds.settingsBuildInfoBuildNumberText).also {
            it.text = getString(
                R.string.settings_build_number_and_hash,
                15,
                "92ae0dbb"
            )
        }

        // Apply the app bar elevation once the app bar has been measured.
        findViewById<AppBarLayout>(ViewIds.navDrawerAppBarLayout).also { appBar ->
            appBar.viewTreeObserver.addOnGlobalLayoutListener(AppBarElevationListener(appBar, this))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the dialog here keeps its window from outliving the activity.
        dialog.dismiss()
    }

    /**
     * Overrides the base class hook and returns the settings screen's CoordinatorLayout.
     */
    override fun getContentRoot(): ViewGroup {
        return findViewById<CoordinatorLayout>(
            ViewIds.settingsContainer
        )
    }

    /**
     * Reads currentUser from the Application singleton on each call. Running it again after the
     * photo screen returns therefore picks up the current name, email, phone and avatar URL.
     */
    private fun populateUserInfo() {
        val app = Application.getInstance()
        val user = app.currentUser

        findViewById<TextView>(ViewIds.settingsNameText).also {
            it.text = user.name
        }

        findViewById<TextView>(ViewIds.settingsEmailText).also {
            it.text = user.email
        }

        findViewById<TextView>(ViewIds.settingsPhoneText).also {
            it.text = user.phone
        }

        findViewById<ImageView>(ViewIds.settingsAvatarImage).also {
            it.loadImage(user.avatarUrl)
        }
    }

    /**
     * Shows the shared dialog first, then loads the URL into its WebView. Internal visibility lets
     * TermsClickListener and PrivacyClickListener call it.
     */
    internal fun showUrl(url: String) {
        dialog.show()
        dialogWebView()?.loadUrl(url)
    }

}
