/*
 * Builds the home screen from the signed-in user's state, shown behind an entrance animation.
 * onCreate puts the views in a splash state and starts startEntranceAnimation once the container
 * has been laid out, because that animation reads view bounds. It then wires the listeners and
 * attaches a HomeViewModel whose LiveData drives everything else. Each emitted user state clears
 * the card layouts and rebuilds them with renderUserCards. The typed input on maintenance review
 * cards is saved before each rebuild and on pause, then restored afterwards. Click handlers open
 * other screens; onSubmit and openMoveInReport make their own network calls and report the results
 * with dialogs and toasts.
 */
package com.garberen.android.ui.home.myunit

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.animation.MatrixEvaluator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.garberen.android.Application
import com.garberen.android.api.GenericResponse
import com.garberen.android.network.moveinreport.MoveInReportApi
import com.garberen.android.api.packages.PackagesApi
import com.garberen.android.auth.CurrentUserApi
import com.garberen.android.base.NavDrawerActivity
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.model.MessageThread
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.User
import com.garberen.android.model.messagable.MaintenanceRequestMessagable
import com.garberen.android.model.messagable.Messagable
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity
import com.garberen.android.ui.home.bulletin.BulletinActivity
import com.garberen.android.ui.leaserenewaloffers.LeaseRenewalOfferActivity
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.android.ui.payments.ClickPayActivity
import com.garberen.android.ui.pets.PetsActivity
import com.garberen.android.ui.reservations.ReservableSpacesActivity
import com.garberen.android.ui.sharedcomponents.SignAndSubmitDialogFragment
import com.garberen.android.ui.survey.SurveyActivity
import com.garberen.android.ui.views.IWantToActionView
import com.garberen.android.ui.views.IWantToActionView.IWantToAction
import com.garberen.android.util.Branding
import com.garberen.android.util.BitmapEncoder
import com.garberen.android.util.PhoneUtils
import com.garberen.android.util.SentryLogger
import com.garberen.android.util.TileClickListener
import com.garberen.android.util.children
import com.garberen.android.util.findViewsWithTag
import com.garberen.android.util.getThemedColor
import com.garberen.android.util.loadImage
import com.garberen.android.util.showSnackbar
import com.garberen.android.util.toast
import com.garberen.android.ui.home.myunit.cards.ReservationsCard
import com.garberen.android.ui.home.myunit.cards.SurveyCard
import com.garberen.android.ui.home.myunit.cards.LeaseRenewalOfferCard
import com.garberen.android.ui.home.myunit.cards.MoveInReportCard
import com.garberen.android.ui.home.myunit.cards.MaintenanceReviewCard
import com.garberen.android.ui.home.myunit.cards.MaintenanceRequestCard
import com.garberen.android.ui.home.myunit.cards.PackagesCard
import com.garberen.android.ui.home.myunit.cards.RentCard
import com.garberen.android.ui.home.myunit.cards.VisitorCard
import com.garberen.android.ui.home.myunit.cards.AuthorizedEntrantCard
import com.garberen.onelakeplace.R
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements SignAndSubmitDialogFragment.OnSubmitListener so that a signed bitmap and its package
 * id come back through onSubmit, which sends the package check-out request.
 */
class HomeScreenActivity : NavDrawerActivity(), SignAndSubmitDialogFragment.OnSubmitListener {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, snackbarMessage: Int? = null): Intent {
            val intent = Intent(context, HomeScreenActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an instance of this screen that is already in the
            // task and drops the activities above it, rather than stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (snackbarMessage != null) {
                intent.putExtra("md.extras.snackbar_message", context.getString(snackbarMessage))
            }
            return intent
        }

        /** The feature each "I want to" action needs; the bulletin needs none. */
        private val I_WANT_TO_FEATURES = mapOf(
            IWantToAction.MAINTENANCE_REQUEST to "maintenance",
            IWantToAction.RESERVATION to "reservable_spaces",
            IWantToAction.PAYMENTS_PORTAL to "payments_portal",
            IWantToAction.PAYMENT to "payments",
            IWantToAction.VISITOR to "visitors",
            IWantToAction.AUTHORIZED_ENTRANT to "authorized_entrants",
            IWantToAction.REGISTER_PET to "pets"
        )
    }

    override val screenTitle: String = "My Unit"

    /**
     * This is the only packages client in the file, and only onSubmit uses it.
     */
    private val apiService = PackagesApi.create()

    /**
     * This is assigned at the end of onCreate. onResume and the pull-to-refresh listener read it
     * later, so it is always set by the time they run.
     */
    private lateinit var viewModel: HomeViewModel

    /**
     * Holds a snapshot of one review card's unsaved rating and feedback text, keyed by the review
     * id kept on the card.
     */
    data class MaintenanceReviewInput(val id: String, val rating: Float, val additionalFeedback: String)

    /**
     * This is null until the first save. Each save replaces the whole map, so a review whose card
     * is no longer shown drops out at the next save.
     */
    private var maintenanceReviewInputs: Map<String, MaintenanceReviewInput>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any findViewById call below; otherwise those calls
        // return null and the non-null casts fail.
        setContentView(R.layout.activity_home)

        val year = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy"))
        findViewById<TextView>(R.id.homeCopyright).text = getString(R.string.my_unit_md_logo_copyright, year)

        // Skips the splash and the animation when the activity is already finishing, for example
        // when it was started only to be torn down.
        if (!isFinishing) {
            setUpSplashState()
            val container = findViewById<CoordinatorLayout>(R.id.homeContainer)
            // Bounds are valid only once the container has been laid out with no layout pending.
            // startEntranceAnimation captures logo rectangles as soon as it is called, so it waits
            // for the next layout pass when needed.
            if (ViewCompat.isLaidOut(container) && !container.isLayoutRequested) {
                startEntranceAnimation()
            } else {
                container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener is removed first so that later layout passes, such as those
                        // caused by rendering cards, do not start the animation again.
                        view.removeOnLayoutChangeListener(this)
                        startEntranceAnimation()
                    }
                })
            }
        }

        // buildingTileAdapter is declared near the end of the class, but property initializers run
        // at construction, so it is already set here.
        findViewById<RecyclerView>(R.id.buildingTilesRecycler).adapter = buildingTileAdapter

        // The view cache keeps up to 10 off-screen tiles bound. The snap helper settles the tile
        // closest to the centre after a scroll or fling.
        findViewById<RecyclerView>(R.id.buildingTilesRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.buildingTilesRecycler).setItemViewCacheSize(10)
        LinearSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(R.id.buildingTilesRecycler))

        findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).setOnRefreshListener {
            // The spinner is not stopped here; the observer clears it when a state with isLoading
            // false arrives.
            viewModel.refreshCurrentUser()
        }

        findViewById<NestedScrollView>(R.id.homeScrollView).setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            val shouldExtendFab = (scrollY < 1500) || (scrollY < oldScrollY)
            setFabExtended(shouldExtendFab)
            // canScrollVertically(-1) is false only at the very top, so the app bar is flat there
            // and gets appBarElevation once content has scrolled under it.
            if (findViewById<NestedScrollView>(R.id.homeScrollView).canScrollVertically(-1)) {
                findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout).elevation = appBarElevation
            } else {
                findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout).elevation = 0f
            }
        }

        // This button sits on the prompt card, which the observer shows only on Android Q and
        // later.
        findViewById<MaterialButton>(R.id.shapeshifterPromptCardChangeIcon).setOnClickListener {
            branding.promptToShapeshift()
        }

        // The FAB shows or hides the "I want to" actions; each action hides them and opens its screen.
        findViewById<ExtendedFloatingActionButton>(R.id.iWantToFAB).setOnClickListener {
            findViewById<View>(R.id.iWantToActionsLayout).run { isVisible = !isVisible }
        }
        findViewById<LinearLayout>(R.id.iWantToActionsLayout).children().forEach { actionView ->
            actionView.setOnClickListener {
                findViewById<View>(R.id.iWantToActionsLayout).isVisible = false
                // Every child of the actions layout must be an IWantToActionView, or this cast
                // throws when the child is clicked.
                when ((actionView as IWantToActionView).action) {
                    IWantToAction.BULLETIN -> startActivity(BulletinActivity.createIntent(this))
                    IWantToAction.MAINTENANCE_REQUEST -> onMaintenanceRequestAddClick()
                    IWantToAction.RESERVATION -> onReservationAddClick()
                    IWantToAction.PAYMENTS_PORTAL -> onRentCardAddClick()
                    // PAYMENT opens the redirect URL directly and skips the portal precedence that
                    // onRentCardAddClick applies.
                    IWantToAction.PAYMENT -> startActivity(ClickPayActivity.createIntent(this, Application.getInstance().currentUser.clickpayRedirectUrl))
                    IWantToAction.VISITOR -> onGuestAddClick()
                    IWantToAction.AUTHORIZED_ENTRANT -> onAuthorizedEntrantAddClick()
                    IWantToAction.REGISTER_PET -> startActivity(PetsActivity.createIntent(this))
                }
            }
        }

        // ViewModelProviders keeps the same HomeViewModel across configuration changes, so a
        // recreated activity observes the retained instance and its latest state.
        val factory = HomeViewModelFactory(CurrentUserApi.create(), branding)
        viewModel = ViewModelProviders.of(this, factory).get(HomeViewModel::class.java).apply {
            observeViewModel(this)
        }
    }

    private fun observeViewModel(viewModel: HomeViewModel) {
        // The observer is bound to this activity's lifecycle, so it runs only while the screen is
        // started, and it reapplies the whole state on each emission.
        viewModel.getUserLiveData().observe(this, Observer<HomeViewState> {
            findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).isRefreshing = it.isLoading

            // Signs out (which opens sign-in) and closes this screen. The rest of this state is
            // still applied in this same call.
            if (it.shouldLogout) {
                Application.getInstance().signOut()
                finish()
            }

            // On Q and later the prompt is an in-page card. On older versions promptToShapeshift
            // is called directly, again on every emission that carries the flag.
            if (it.shouldPromptShapeshifter) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    findViewById<CardView>(R.id.shapeshifterPromptCard).isVisible = true
                } else {
                    branding.promptToShapeshift()
                }
            } else {
                findViewById<CardView>(R.id.shapeshifterPromptCard).isVisible = false
            }

            // Only MessageError produces a snackbar; other error kinds are ignored here.
            it.error.let { error ->
                if (error is HomeViewState.HomeError.MessageError)
                    showSnackbar(findViewById<CoordinatorLayout>(R.id.homeContainer), error.message)
            }

            if (it.user != null) {
                // The order matters: inputs are read from the old cards before renderUserCards
                // removes them, then written into the new cards. Without this, each refresh would
                // wipe a half-written review.
                saveMaintenanceReviewInputs()
                renderUserCards(it.user)
                restoreMaintenanceReviewInputs()
                updateUser(it.user)
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Saving here keeps the user's review input across a pause, for example while another
        // activity is on top.
        saveMaintenanceReviewInputs()
    }
    override fun onResume() {
        super.onResume()

        // Restoring right after the refresh request puts saved input back into the cards already
        // shown. When the refreshed state arrives, the observer saves and restores again around
        // the rebuild.
        viewModel.refreshCurrentUser()

        restoreMaintenanceReviewInputs()
    }

    override fun onDestroy() {
        super.onDestroy()

        // savingDialog is lazy, so this check creates the dialog if it was never shown. Dismissing
        // it prevents a showing dialog from outliving its activity window.
        if (savingDialog.isShowing) {
            savingDialog.dismiss()
        }
    }

    /**
     * The coordinator container is the root that the payment-portal snackbar in onRentCardAddClick
     * attaches to.
     */
    override fun getContentRoot(): ViewGroup {
        return findViewById(R.id.homeContainer)
    }

    /**
     * Searches the active card container for MaintenanceReviewCard views.
     * Grabs only the user-inputted value of each card and stores it in maintenanceReviewInputs so it can be
     * restored after the cards are rendered again.
     */
    private fun saveMaintenanceReviewInputs() {
        val activeCards = findViewById<LinearLayout>(R.id.activeCardsLayout)
        // Each matching card becomes one map entry keyed by its review id. If two cards share an
        // id, toMap keeps the last one. No cards gives an empty map, which the restore step skips.
        maintenanceReviewInputs = activeCards.findViewsWithTag("MaintenanceReviewCard")
            .map {
                // The id holder's tag must be a String, or this cast throws.
                val reviewId = it.findViewById<View>(R.id.maintenanceReviewIdHolder).tag as String
                val rating = it.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar).rating
                val additionalFeedback = it.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput).text.toString()
                reviewId to MaintenanceReviewInput(reviewId, rating, additionalFeedback)
            }
            .toMap()
    }

    /**
     * Restores the stored input of every MaintenanceReviewCard in the active card container
     * that has an entry in maintenanceReviewInputs.
     */
    private fun restoreMaintenanceReviewInputs() {
        // Nothing is restored when no save has happened yet (null) or when the last save found no
        // review cards (empty).
        maintenanceReviewInputs?.takeUnless { it.isEmpty() }?.let {
            val activeCards = findViewById<LinearLayout>(R.id.activeCardsLayout)
            activeCards.findViewsWithTag("MaintenanceReviewCard").forEach {
                val reviewId = it.findViewById<View>(R.id.maintenanceReviewIdHolder).tag as String
                maintenanceReviewInputs?.get(reviewId)?.let { mappedInput ->
                    it.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar).let { ratingBar -> ratingBar.rating = mappedInput.rating }
                    it.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput).let { inputView ->
                        inputView.setText(mappedInput.additionalFeedback)
                        // Focus is cleared after the text is set, so restoring leaves no feedback
                        // field focused.
                        inputView.clearFocus()
                    }
                }
            }
        }
    }

    private fun renderUserCards(user: User) {
        // Both layouts are emptied so each state builds the cards from scratch; the order of the
        // calls below sets the order of the cards.
        findViewById<LinearLayout>(R.id.activeCardsLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.inactiveCardsLayout).removeAllViews()

        // Survey, lease renewal, move-in report and maintenance review cards only go into the
        // active layout, and only when the feature is on and the data is present.
        if (user.hasFeature("surveys")) {
            user.surveyCard?.let {
                SurveyCard.addSurveyCard(it, findViewById(R.id.activeCardsLayout)) { surveyId ->
                    onSurveyStartClick(surveyId)
                }
            }
        }

        if (user.hasFeature("lease_renewal")) {
            user.leaseRenewalOfferCard?.let {
                LeaseRenewalOfferCard.addLeaseRenewalOfferCard(it, findViewById(R.id.activeCardsLayout)) { offerId ->
                    onLeaseRenewalOfferClick(offerId)
                }
            }
        }

        if (user.hasFeature("move_in_reports")) {
            user.moveInReport?.let {
                MoveInReportCard.addMoveInReportCard(it, findViewById(R.id.activeCardsLayout)) {
                    openMoveInReport(it)
                }
            }
        }

        if (user.hasFeature("maintenance")) {
            // Adds one review card per pending review; these are the cards the save and restore
            // steps find by tag.
            user.maintenanceReviews.forEach {
                MaintenanceReviewCard.addMaintenanceReviewCard(it, findViewById(R.id.activeCardsLayout))
            }
        }

        // The rent card shows whenever rentCard is present, whatever the features. canCheckBalance
        // mirrors the two branches of onRentCardAddClick: for example, payments enabled with a
        // blank redirect URL and no portal gives false.
        user.rentCard?.let { rentCard ->
            val buildingPaymentPortalUrl = if (user.hasFeature("payments_portal")) {
                Application.getInstance().currentBuilding.paymentPortalUrl.isNotBlank()
            } else { false }
            val redirectPaymentUrl = if (user.hasFeature("payments")) {
                user.clickpayRedirectUrl.isNotBlank()
            } else { false }
            val canCheckBalance = buildingPaymentPortalUrl || redirectPaymentUrl
            RentCard.addRentCard(rentCard, findViewById(R.id.activeCardsLayout), canCheckBalance) {
                onRentCardAddClick()
            }
        }

        if (user.hasFeature("visitors")) {
            val requests = user.visitors
            // pickCardsLayout places the card in the inactive layout when the list is empty and in
            // the active layout otherwise; the cards below follow the same rule.
            VisitorCard.addVisitorCard(requests, pickCardsLayout(requests)) {
                onGuestAddClick()
            }
        }

        if (user.hasFeature("authorized_entrants")) {
            val requests = user.authorizedEntrants
            AuthorizedEntrantCard.addAuthorizedEntrantCard(requests, pickCardsLayout(requests)) {
                onAuthorizedEntrantAddClick()
            }
        }

        if (user.hasFeature("reservable_spaces")) {
            val reservations = user.reservations
            val rentables = user.userRentables
            // A reservations card counts as active when either reservations or rentables has
            // items, and inactive only when both lists are empty.
            ReservationsCard.addReservationsCard(reservations, rentables, pickCardsLayout(reservations, rentables)) {
                onReservationAddClick()
            }
        }

        if (user.hasFeature("maintenance")) {
            val requests = user.maintenanceRequests
            MaintenanceRequestCard.addMaintenanceRequestCard(
                requests,
                pickCardsLayout(requests),
                { onMaintenanceRequestAddClick() },
                { onMaintenanceRequestClick(it) })
        }

        if (user.hasFeature("packages")) {
            val packages = user.packages
            // The activity itself is passed in along with the packages and the chosen layout.
            PackagesCard.addPackagesCard(packages, pickCardsLayout(packages), this)
        }

        // Each "I want to" action shows only when the user has the feature it needs.
        findViewById<LinearLayout>(R.id.iWantToActionsLayout).children().forEach {
            // Actions with no entry in I_WANT_TO_FEATURES, such as the bulletin, fall back to
            // visible through the elvis default.
            it.isVisible = I_WANT_TO_FEATURES[(it as IWantToActionView).action]?.let(user::hasFeature) ?: true
        }

        // Exactly one tile uses the single-tile card. With zero or several tiles the recycler is
        // used instead, and with zero the explore heading is hidden and the adapter gets an empty
        // list.
        val buildingTiles = Application.getInstance().currentBuilding.tiles
        findViewById<TextView>(R.id.exploreText).isVisible = buildingTiles.isNotEmpty()
        if (buildingTiles.size == 1) {
            findViewById<CardView>(R.id.singleBuildingTileView).isVisible = true
            findViewById<RecyclerView>(R.id.buildingTilesRecycler).isVisible = false
            val tile = buildingTiles.first()
            findViewById<CardView>(R.id.singleBuildingTileView).setOnClickListener(TileClickListener(this, tile))
            findViewById<TextView>(R.id.singleBuildingTileTitle).text = tile.title
            findViewById<TextView>(R.id.singleBuildingTileSubtitle).text = tile.subtitle
            findViewById<ImageView>(R.id.singleBuildingTileImage).loadImage(tile.imageUrl)
        } else {
            findViewById<CardView>(R.id.singleBuildingTileView).isVisible = false
            findViewById<RecyclerView>(R.id.buildingTilesRecycler).isVisible = true
            buildingTileAdapter.buildings = buildingTiles
        }
    }


    private fun onMaintenanceRequestClick(request: MaintenanceRequest) {
        val messageable: Messagable
        // A request without a message id gets a new modal thread built from the request; otherwise
        // the existing thread is opened by its id.
        val intent = if (request.messageId == null) {
            messageable = MaintenanceRequestMessagable.forRequest(request)
            val thread = MessageThread(messageable)
            thread.isModal = true
            MessageThreadActivity.createIntent(this, thread)
        } else {
            MessageThreadActivity.createIntentForMessageId(this, request.messageId)
        }
        startActivity(intent)
    }

    /**
     * Shows a blocking saving dialog, encodes the signature, and sends it with the package id.
     * Retrofit on Android delivers the callbacks below on the main thread, where the dialog and
     * toast calls run.
     */
    override fun onSubmit(bitmap: Bitmap, id: String) {
        savingDialog.show()
        val encodedBitmap = BitmapEncoder.encode(bitmap)
        apiService.updatePackage(id, encodedBitmap).enqueue(object : Callback<GenericResponse> {
            override fun onResponse(call: Call<GenericResponse>, response: Response<GenericResponse>) {
                savingDialog.dismiss()
                if (response.isSuccessful) {
                    val data = response.body()
                    // The toast, the back navigation and the refetch happen only when the body
                    // reports success. Any other response tells the user the check-out failed.
                    if (data != null && data.success) {
                        toast("Package successfully checked out.")
                        // On success the screen navigates back once and refetches the user, so the
                        // packages card reflects the check-out when the new state is rendered.
                        onBackPressed()
                        viewModel.refreshCurrentUser()
                    } else {
                        toast("We couldn't check out your package. Please try again later.")
                    }
                } else {
                    toast("We couldn't check out your package. Please try again later.")
                }
            }

            override fun onFailure(call: Call<GenericResponse>, t: Throwable) {
                savingDialog.dismiss()
                // A transport failure prints its stack trace and shows the same message as a
                // rejected response.
                t.printStackTrace()
                toast("We couldn't check out your package. Please try again later.")
            }
        })

    }

    private fun openMoveInReport(report: MoveInReport) {
        // The loading dialog cannot be cancelled, and lifecycleOwner ties it to this activity, so
        // it is dismissed if the activity is destroyed mid-request.
        val progressDialog = MaterialDialog(this).apply {
            message(R.string.move_in_report_dialog_loading)
            cancelable(false)
            lifecycleOwner(this@HomeScreenActivity)
            show()
        }

        MoveInReportApi.create().get(report.token).enqueue(object : Callback<MoveInReportApi.MoveInReportResponse> {
            override fun onResponse(call: Call<MoveInReportApi.MoveInReportResponse>, response: Response<MoveInReportApi.MoveInReportResponse>) {
                progressDialog.dismiss()

                if (response.isSuccessful) {
                    val application = Application.getInstance()
                    // The fetched report is stored on the Application instance rather than placed
                    // in the intent extras.
                    application.moveInReport = response.body()!!.report
                    // The choice between the summary and the first room uses isClosed from the
                    // report on the card, not from the fetched one.
                    val intent: Intent = if (report.isClosed) {
                        MoveInReportSummaryActivity.newIntent(this@HomeScreenActivity)
                    } else {
                        MoveInReportRoomActivity.createFirstRoomIntent(this@HomeScreenActivity)
                    }
                    startActivity(intent)
                } else {
                    toast(R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG)
                }
            }

            override fun onFailure(call: Call<MoveInReportApi.MoveInReportResponse>, t: Throwable) {
                progressDialog.dismiss()
                toast(R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG)
            }
        })
    }

    private fun onLeaseRenewalOfferClick(offerId: String) {
        startActivity(LeaseRenewalOfferActivity.createIntent(this, offerId))
    }

    private fun onSurveyStartClick(surveyId: String) {
        startActivity(SurveyActivity.createIntent(this, surveyId))
    }

    private fun onGuestAddClick() {
        startActivity(NewVisitorActivity.createIntent(this))
    }

    private fun onAuthorizedEntrantAddClick() {
        startActivity(NewAuthorizedEntrantActivity.createIntent(this))
    }

    private fun onMaintenanceRequestAddClick() {
        startActivity(MaintenanceRequestActivity.newIntent(this))
    }

    private fun onRentCardAddClick() {
        // payments_portal with a portal URL takes precedence over payments. With neither enabled
        // the click does nothing.
        val user = Application.getInstance().currentUser
        if (user.hasFeature("payments_portal") && Application.getInstance().currentBuilding.paymentPortalUrl.isNotBlank()) {
            val building = Application.getInstance().currentBuilding
            val url = building.paymentPortalUrl
            val uri = Uri.parse(url)

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // resolveActivity returns null when no installed app can view the URL. In that case
            // the URL is logged and an indefinite snackbar offers to copy it.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // Sorry, no browser found :(
                SentryLogger.log("Unable to open payment portal url. Go fix it.", "error", mapOf("payment_portal_url" to url))
                Snackbar.make(getContentRoot(), "No browser found to open payment portal.", Snackbar.LENGTH_INDEFINITE).setAction("Copy URL") {
                    PhoneUtils.copyToClipboard(this, url)
                }.show()
            }
        } else if (user.hasFeature("payments")) {
            val redirectUrl = user.clickpayRedirectUrl
            startActivity(ClickPayActivity.createIntent(this, redirectUrl))
        }
    }

    private fun onReservationAddClick() {
        startActivity(ReservableSpacesActivity.createIntent(this))
    }

    private fun setUpSplashState() {
        // The FAB is removed from layout, but the app bar and toolbar logo are only made
        // invisible, so they keep their laid-out bounds. startEntranceAnimation needs those bounds
        // as the logo's destination.
        findViewById<ExtendedFloatingActionButton>(R.id.iWantToFAB).isVisible = false

        findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout).isInvisible = true
        findViewById<ImageView>(R.id.navDrawerToolbarLogo).isInvisible = true

        // The scrolling content stays invisible until the animation starts, which slides it in
        // from below.
        findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).isInvisible = true

        // Make content fullscreen under status and nav bars
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        val splashImageUrl = branding.splashImageUrl
        if (splashImageUrl != null) {
            // The property logo is loaded with a cache signature taken from the splash URL, so
            // Glide treats it as a new image whenever that URL changes. Without a splash URL the
            // bundled logo is used.
            Glide.with(this).load(branding.propertyLogoUrl).fitCenter()
                .apply(RequestOptions.signatureOf(ObjectKey(splashImageUrl)))
                .into(findViewById<ImageView>(R.id.homeAnimPropertyLogo))
        } else {
            findViewById<ImageView>(R.id.homeAnimPropertyLogo).setImageResource(R.drawable.color_logo)
        }
    }

    private fun startEntranceAnimation() {
        // Fades both logos in over 200 ms after a 400 ms delay, ending 600 ms after start.
        val logoAlphaAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = 400L
            duration = 200L
            interpolator = LinearInterpolator()

            addUpdateListener {
                val alpha = it.animatedValue as Float
                findViewById<ImageView>(R.id.homeAnimPropertyLogo).alpha = alpha
                findViewById<ImageView>(R.id.homeAnimPropertyManagementLogo).alpha = alpha
            }
        }

        // In a sequential set this delay counts from the end of the fade, so the move starts at
        // 600 + 1200 = 1800 ms and ends at 2200 ms.
        val translateLogoAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            // We animate across the transition of the content sliding up
            startDelay = 1200L
            duration = 400L

            // Both rectangles are captured when the animator is built, which is why this method
            // runs only after layout.
            val initRect = Rect(findViewById<ImageView>(R.id.homeAnimPropertyLogo).left, findViewById<ImageView>(R.id.homeAnimPropertyLogo).top, findViewById<ImageView>(R.id.homeAnimPropertyLogo).right, findViewById<ImageView>(R.id.homeAnimPropertyLogo).bottom)
            val finalRect = Rect(findViewById<ImageView>(R.id.navDrawerToolbarLogo).left, findViewById<ImageView>(R.id.navDrawerToolbarLogo).top, findViewById<ImageView>(R.id.navDrawerToolbarLogo).right, findViewById<ImageView>(R.id.navDrawerToolbarLogo).bottom)
            val newRect = Rect()
            // RectEvaluator writes each result into newRect and returns that same object, so the
            // update step reads newRect rather than the return value.
            val rectEvaluator = RectEvaluator(newRect)

            val initMatrix = findViewById<ImageView>(R.id.homeAnimPropertyLogo).imageMatrix
            val destinationMatrix = findViewById<ImageView>(R.id.navDrawerToolbarLogo).imageMatrix
            val logoMatrixEvaluator = MatrixEvaluator()

            addUpdateListener {
                val progress = it.animatedValue as Float
                // No interpolator is set, so the default accelerate-decelerate curve shapes
                // progress, and elapsed is that shaped fraction scaled to 400 ms, not wall time.
                // For example, progress 0.1 gives elapsed 40, which sets the management logo's
                // alpha to 0.6.
                val elapsed = progress * duration

                // Fade out the management logo during the first 100ms
                if (elapsed <= 100) {
                    findViewById<ImageView>(R.id.homeAnimPropertyManagementLogo).alpha = (100 - elapsed) / 100
                }

                // Content slides up from the bottom
                findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).apply {
                    // The content moves from one full height below its place (progress 0) to its
                    // place (progress 1).
                    translationY = (1 - progress) * height
                }

                // Complete animation of property logo as it moves to the toolbar
                if (elapsed >= 240) {
                    // The last 160 ms of the 400 are mapped onto 0 to 1; for example, elapsed 320
                    // gives 0.5, halfway between the two rectangles and matrices.
                    val remainingProgress = (elapsed - 240) / 160

                    // Animate the rect
                    rectEvaluator.evaluate(remainingProgress, initRect, finalRect)

                    // Animate the image matrix
                    val newMatrix = logoMatrixEvaluator.evaluate(remainingProgress, initMatrix, destinationMatrix)

                    // Apply the animated changes
                    findViewById<ImageView>(R.id.homeAnimPropertyLogo).apply {
                        // Setting the bounds directly moves the view without a layout pass, so the
                        // logo is hidden shortly after the set ends.
                        left = newRect.left
                        top = newRect.top
                        right = newRect.right
                        bottom = newRect.bottom

                        imageMatrix = newMatrix
                    }
                }
            }
        }

        AnimatorSet().apply {
            // The move follows the fade, so the logo becomes opaque before it travels.
            playSequentially(logoAlphaAnim, translateLogoAnim)

            // Prepare images and start above-the-fold content
            // Reset logo images to initial state
            addListener(object : Animator.AnimatorListener {
                // The set fires this at start(), before the fade's 400 ms delay, so both logos are
                // transparent by the time they become visible. The management logo appears only
                // for PRO branding.
                override fun onAnimationStart(animation: Animator) {
                    findViewById<ImageView>(R.id.homeAnimPropertyLogo).alpha = 0f
                    findViewById<ImageView>(R.id.homeAnimPropertyManagementLogo).alpha = 0f

                    findViewById<ImageView>(R.id.homeAnimPropertyLogo).isVisible = true
                    if (Branding.currentType == Branding.BrandingType.PRO) {
                        findViewById<ImageView>(R.id.homeAnimPropertyManagementLogo).isVisible = true
                    }

                    setStatusBarColor(Color.WHITE)

                    // Prep below-the-fold content. It gets animated over up via translationY
                    findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).apply {
                        // Offsetting the content by its own height keeps it off-screen until the
                        // move animator slides it up.
                        translationY = height.toFloat()
                        isVisible = true
                    }
                }
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
            })

            // Finish the animation and present a normal screen state
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // The toolbar logo now sits where the moving logo ended. The moving logo is
                    // hidden 100 ms later with a default delayed transition.
                    findViewById<ImageView>(R.id.navDrawerToolbarLogo).isVisible = true

                    // Hide the property logo after a short delay
                    findViewById<ImageView>(R.id.homeAnimPropertyLogo).postDelayed({
                        TransitionManager.beginDelayedTransition(
                                findViewById<CoordinatorLayout>(R.id.homeContainer)
                        )
                        findViewById<ImageView>(R.id.homeAnimPropertyLogo).isVisible = false
                    }, 100)



                    // The primary colour and system bars are restored. The immersive and hide
                    // flags are dropped, while content stays laid out behind the bars.
                    setStatusBarColor(getThemedColor(R.attr.colorPrimary))

                    window.decorView.systemUiVisibility = (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

                    // Run transition for all subsequent elements needing updates
                    TransitionManager.beginDelayedTransition(
                            findViewById<CoordinatorLayout>(R.id.homeContainer),
                            TransitionSet().apply {
                                setDuration(100L)

                                addTransition(Slide(Gravity.RIGHT).addTarget(findViewById<ExtendedFloatingActionButton>(R.id.iWantToFAB))) // Slide in IWantTo button
                                addTransition(Fade().addTarget(findViewById<ExtendedFloatingActionButton>(R.id.iWantToFAB)))
                                addTransition(Fade().addTarget(findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout)))
                            }
                    )

                    findViewById<AppBarLayout>(R.id.navDrawerAppBarLayout).isVisible = true

                    findViewById<ExtendedFloatingActionButton>(R.id.iWantToFAB).isVisible = true

                    findViewById<ImageView>(R.id.homeAnimPropertyManagementLogo).isInvisible = true
                }
            })

            start()
        }
    }

    /**
     * The initializer runs at construction, before onCreate attaches the adapter.
     */
    private val buildingTileAdapter = BuildingTileAdapter()

    /**
     * The dialog is created on first access, which is either onSubmit or the isShowing check in
     * onDestroy.
     */
    private val savingDialog: MaterialDialog by lazy { MaterialDialog(this).apply { message(R.string.dialog_content_saving); cancelable(false) } }

    /**
     * Finds the layout in which to display a card, depending on whether any of the given lists has items.
     *
     * If all of the lists are empty, this function returns @id(R.id.inactiveCardsLayout).
     * Otherwise it returns @id(R.id.activeCardsLayout).
     */
    private fun pickCardsLayout(vararg lists: List<Any>): LinearLayout {
        // Called with no lists, all is true for the empty array, so the inactive layout is
        // returned.
        return if (lists.all { it.isEmpty() })
            findViewById(R.id.inactiveCardsLayout)
        else
            findViewById(R.id.activeCardsLayout)
    }
}
