/*
 * Shows one lease renewal offer, found by the id passed in the launching intent, and lets the user
 * either renew with one chosen option or decline. onCreate checks the id and closes the screen
 * without it, then sets up the toolbar and the option group, then attaches the view-model
 * observers and button listeners, and only then calls loadOffer. The observers turn each view
 * state into screen changes: a spinner, the filled-in offer with one card per option, a closing
 * dialog, a jump to a survey, or an error toast. While the loading flag is true every control is
 * disabled, and the renew button is enabled only when an option is also selected.
 */
package com.garberen.android.ui.leaserenewaloffers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.ui.messages.NewMessageActivity
import com.garberen.android.ui.survey.SurveyActivity
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.MenuUtil
import com.garberen.android.util.SentryLogger
import com.garberen.android.util.dpToPx
import com.garberen.android.util.toastNetworkError
import com.garberen.android.util.showSnackbar
import com.garberen.onelakeplace.R

import kotlinx.android.synthetic.main.activity_lease_renewal_offer.*

class LeaseRenewalOfferActivity : BrandedActivity() {

    companion object {
        private const val EXTRA_LEASE_RENEWAL_OFFER_ID = "EXTRA_LEASE_RENEWAL_OFFER_ID"

        /**
         * Pairs with the extra read in onCreate; a screen started without this id closes itself at
         * once.
         */
        fun createIntent(context: Context, leaseRenewalOfferId: String): Intent {
            return Intent(context, LeaseRenewalOfferActivity::class.java)
                .putExtra(EXTRA_LEASE_RENEWAL_OFFER_ID, leaseRenewalOfferId)
        }
    }

    override val screenName = "Lease Renewal Offer"

    // Set in onCreate after the id check; the loading observer and RenewLeaseClickListener read
    // it, so it must be set before observeViewModel runs or they would throw.
    private lateinit var optionGroup: CheckableOptionGroup<LeaseRenewalOfferOptionView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_renewal_offer)

        // The safe cast turns an extra of the wrong type into null, so it is handled the same as a
        // missing one.
        val leaseRenewalOfferId = intent?.extras?.get(EXTRA_LEASE_RENEWAL_OFFER_ID) as? String

        if (leaseRenewalOfferId == null) {
            SentryLogger.log(
                "${LeaseRenewalOfferActivity::class.java.simpleName} started with invalid or missing extra $EXTRA_LEASE_RENEWAL_OFFER_ID",
                "warning"
            )
            finish()
            return
        }

        basicToolbar.setTitle(R.string.lease_renewal_offer_title)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }
        basicToolbar.inflateMenu(R.menu.activity_lease_renewal_offer)

        MenuUtil.tintWhite(basicToolbar.menu, ContextCompat.getColor(this, R.color.white))
        // The handler ignores which item was tapped, so every toolbar menu item opens a new
        // message tied to this offer.
        basicToolbar.setOnMenuItemClickListener {
            startActivity(NewMessageActivity.createIntent(this@LeaseRenewalOfferActivity, leaseRenewalOfferId = leaseRenewalOfferId))
            true
        }

        optionGroup = CheckableOptionGroup<LeaseRenewalOfferOptionView>(leaseRenewalOfferOptionsLayout)
        optionGroup.listener = object : CheckableOptionGroup.OptionSelectedListener<LeaseRenewalOfferOptionView> {
            override fun onOptionSelected(option: LeaseRenewalOfferOptionView?) {
                // Renew stays disabled until some option is selected; a null option turns it off
                // again.
                leaseRenewalOfferButtonRenewLease.isEnabled = option != null
            }
        }

        val viewModel = ViewModelProviders.of(this).get(LeaseRenewalOfferViewModel::class.java).also { viewModel ->
            observeViewModel(viewModel)
        }

        viewModel.loadOffer(leaseRenewalOfferId)
    }

    private fun observeViewModel(viewModel: LeaseRenewalOfferViewModel) {
        viewModel.viewState.observe(this@LeaseRenewalOfferActivity, Observer { viewState ->
            when (viewState) {
                // A missing state is treated like Idle, so the spinner shows until an offer
                // arrives.
                null, is LeaseRenewalOfferViewState.Idle -> {
                    leaseRenewalOfferLoading.setVisibility(View.VISIBLE)
                    leaseRenewalOfferScrollView.setVisibility(View.GONE)
                }

                is LeaseRenewalOfferViewState.OfferLoaded -> {
                    leaseRenewalOfferLoading.setVisibility(View.GONE)
                    leaseRenewalOfferScrollView.setVisibility(View.VISIBLE)

                    leaseRenewalOfferHeaderGreeting.text =
                        getString(R.string.lease_renewal_offer_header_greeting, viewState.firstName)
                    leaseRenewalOfferHeaderDueByDate.text = viewState.offer.dueByDate
                    leaseRenewalOfferDaysNotice.text =
                        getString(R.string.lease_renewal_offer_days_notice, viewState.offer.daysNotice)
                    leaseRenewalOfferCurrentResidency.text = viewState.offer.currentResidency
                    leaseRenewalOfferCurrentRate.text =
                        getString(R.string.lease_renewal_offer_current_rate, viewState.offer.currentRate)
                    leaseRenewalOfferCurrentLeaseEndsDate.text = getString(
                        R.string.lease_renewal_offer_current_lease_ends_date,
                        viewState.offer.currentLeaseEndsDate
                    )

                    // The option cards are rebuilt below with none selected, so renew starts
                    // disabled on each load.
                    leaseRenewalOfferButtonRenewLease.isEnabled = false

                    // Clearing first stops a second OfferLoaded from adding a duplicate set of
                    // cards.
                    leaseRenewalOfferOptionsLayout.removeAllViews()
                    viewState.offer.options.forEach { option ->
                        val optionView = LeaseRenewalOfferOptionView(
                            context = this@LeaseRenewalOfferActivity,
                            optionId = option.optionId,
                            rate = option.rate,
                            description = option.description
                        )
                        // The layout params exist only once the view is in the container, so they
                        // are read after addView; the cast throws if the container's params are
                        // not margin params.
                        leaseRenewalOfferOptionsLayout.addView(optionView)
                        optionView.layoutParams = (optionView.layoutParams as ViewGroup.MarginLayoutParams)
                            .apply {
                                // Keeps the existing left, top and right margins and only sets an
                                // 8dp bottom gap between cards.
                                setMargins(
                                    leftMargin,
                                    topMargin,
                                    rightMargin,
                                    this@LeaseRenewalOfferActivity.dpToPx(8) // margin bottom.
                                )
                            }
                    }
                }

                is LeaseRenewalOfferViewState.SelectOptionSuccess -> {
                    MaterialDialog(this@LeaseRenewalOfferActivity).show {
                        title(text = "Thanks for letting us know")
                        message(text = viewState.confirmationMessage)
                        // The dialog cannot be dismissed by tapping outside, so the user leaves
                        // through Done, which finishes the screen.
                        cancelOnTouchOutside(false)
                        positiveButton(R.string.done) {
                            finish()
                        }
                    }
                }

                is LeaseRenewalOfferViewState.DoNotRenewSuccess -> {
                    startActivity(SurveyActivity.createIntent(this@LeaseRenewalOfferActivity, viewState.surveyId))
                    // Finishing after starting the survey removes this screen from the back stack,
                    // so Back does not return to an offer that was already declined.
                    finish()
                }

                is LeaseRenewalOfferViewState.ErrorLoading -> {
                    // A failed load closes the screen after the toast instead of leaving the
                    // spinner showing.
                    toastNetworkError(viewState.message)
                    finish()
                }
            }
        })
        viewModel.loading.observe(this, Observer { loading ->
            leaseRenewalOfferLoading.visibility = if (loading) View.VISIBLE else View.GONE

            val isEnabled = !loading
            // Both conditions must hold: with loading false but nothing selected, isEnabled is
            // true yet the button stays off, matching the rule in the option listener.
            leaseRenewalOfferButtonRenewLease.isEnabled = isEnabled && optionGroup.selected != null
            leaseRenewalOfferButtonDoNotRenew.isEnabled = isEnabled
            // Each option card is disabled too, so the selection cannot change while a request is
            // running.
            leaseRenewalOfferOptionsLayout.children.forEach { view ->
                view.isEnabled = isEnabled
            }
        })
        viewModel.messageEvent.observe(this, Observer { message ->
            showSnackbar(leaseRenewalOfferCoordinatorLayout, message)
        })

        leaseRenewalOfferButtonRenewLease.setOnClickListener(
            RenewLeaseClickListener(this@LeaseRenewalOfferActivity, viewModel)
        )
        leaseRenewalOfferButtonDoNotRenew.setOnClickListener(
            DoNotRenewClickListener(viewModel)
        )
    }

    // Reads the selection at click time rather than when the listener is built; with nothing
    // selected the click does nothing.
    private class RenewLeaseClickListener(
        private val activity: LeaseRenewalOfferActivity,
        private val viewModel: LeaseRenewalOfferViewModel
    ) : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            activity.optionGroup.selected?.optionId?.let { optionId ->
                viewModel.selectOption(optionId)
            }
        }
    }

    private class DoNotRenewClickListener(
        private val viewModel: LeaseRenewalOfferViewModel
    ) : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            viewModel.doNotRenew()
        }
    }
}
