/*
 * Builds the market screen: a two-column grid whose first row is a full-width header of featured
 * deals and categories, followed by the filtered deals. The view model's LiveData drives the
 * screen, sending filtered deals to the DealsAdapter and featured deals and categories to the
 * header adapter, and it also shows loading and error state. Deal clicks from both adapters open
 * DealActivity, and category picks go back to the view model.
 */
package com.garberen.android.ui.home.deals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.garberen.android.base.NavDrawerActivity
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.dpToPx
import com.garberen.android.util.showSnackbar
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_market.*
import kotlinx.android.synthetic.main.view_nav_drawer_app_bar.*

class MarketActivity : NavDrawerActivity() {
    // Lazy, so the view model is fetched only once the activity is in use, and ViewModelProviders
    // returns the same instance for this activity across configuration changes.
    private val viewModel by lazy { ViewModelProviders.of(this).get(DealsViewModel::class.java) }
    override val screenName = "Market"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market)

        // the header row spans both columns
        val layoutManager = GridLayoutManager(this, 2).apply {
            this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (position == 0) 2 else 1
            }
        }
        dealsRecycler.layoutManager = layoutManager

        val spacingPx = dpToPx(16)
        // The span count 2 must match the layout manager's span count, or the decoration's column
        // math is off.
        dealsRecycler.addItemDecoration(ItemSpacingDecoration(2, spacingPx))

        val dealsAdapter = DealsAdapter(this::onDealClick)
        val headerAdapter = DealsHeaderAdapter(
            dealsAdapter,
            onDealClick = this::onDealClick,
            onCategorySelected = viewModel::selectCategory
        )
        // The header adapter is set rather than dealsAdapter, because dealsAdapter was passed to
        // it above.
        dealsRecycler.adapter = headerAdapter
        // A null value hides the progress bar, the same as false.
        viewModel.isLoading.observe(this, Observer<Boolean> { loading ->
            dealsLoadingProgressBar.visibility = if (loading == true) View.VISIBLE else View.GONE
        })
        viewModel.errorMessage.observe(this, Observer<String> {
            showSnackbar(marketContainer, it)
        })

        viewModel.filteredDeals.observe(this, Observer<List<Deal>> { deals ->
            dealsAdapter.submitList(deals)
        })
        viewModel.featuredDeals.observe(this, Observer<List<Deal>> { deals ->
            headerAdapter.setDeals(deals)
        })
        viewModel.categories.observe(this, Observer<List<Category>> { categories ->
            headerAdapter.setCategories(categories)
        })
        attachScrollListener(dealsRecycler)
        navDrawerAppBarLayout.let {
            it.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // This waits for a layout pass with a nonzero size, then removes itself so the
                    // elevation is set only once.
                    if (it.measuredWidth > 0 && it.measuredHeight > 0) {
                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        it.elevation = appBarElevation
                    }
                }
            })
        }
    }

    override fun getContentRoot(): ViewGroup = marketContainer

    private fun onDealClick(deal: Deal) {
        startActivity(DealActivity.createIntent(this, deal))
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, MarketActivity::class.java)
    }
}
