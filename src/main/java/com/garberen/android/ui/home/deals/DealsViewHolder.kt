/*
 * Builds the deals screen header: a pager of featured deals with a company caption and a page
 * indicator, and a row of category chips. bind sends the featured deals to a fresh
 * FeaturedDealsAdapter and swaps the pager's page-change listener, so a recycled holder never
 * stacks listeners. The chips are rebuilt only when the category list differs from the last one
 * shown. The holder keeps the selected category across binds and restyles the chips on each click.
 * Choices leave through onCategorySelected, and pager taps leave through onDealClick.
 */
package com.garberen.android.ui.home.deals

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.chahinem.pageindicator.PageIndicator
import com.garberen.onelakeplace.R
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.children
import com.garberen.android.util.getThemedColor
import com.garberen.android.util.inflate

class DealsViewHolder(
    itemView: View,
    private val onDealClick: (Deal) -> Unit,
    private val onCategorySelected: (Category) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * The theme colors are read once per holder. A selected chip gets a colorPrimary background
     * with colorOnPrimary text and icon. An unselected chip swaps to a colorSurface background
     * with colorPrimary content.
     */
    private val selectedBackgroundColor = itemView.context.getThemedColor(R.attr.colorPrimary)
    @ColorInt
    private val selectedTextColor = itemView.context.getThemedColor(com.google.android.material.R.attr.colorOnPrimary)
    @ColorInt
    private val unselectedBackgroundColor = itemView.context.getThemedColor(R.attr.colorSurface)
    @ColorInt
    private val unselectedTextColor = itemView.context.getThemedColor(R.attr.colorPrimary)

    /**
     * Holds the last list shown, compared by equality in showCategories, so an unchanged list
     * skips the rebuild and keeps the current highlight.
     */
    private var categories: List<Category>? = null
    /**
     * Starts as the all-categories entry, so the first row highlights the leading "all" chip. It
     * survives binds, so a rebuild highlights the user's earlier pick again.
     */
    private var selectedCategory = Category.all()
    /** The featured pager's listener from the last bind, removed before the next one is added. */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * Featured deals are shown before categories; the two parts share no state.
     */
    fun bind(featuredDeals: List<Deal>, categories: List<Category>) {
        showFeaturedDeals(featuredDeals)
        showCategories(categories)
    }

    private fun showFeaturedDeals(deals: List<Deal>) {
        // An empty list hides the whole featured container. Otherwise each bind creates a new
        // adapter over the given list.
        if (deals.isNotEmpty()) {
            itemView.findViewById<FrameLayout>(GarbeRenViewIds.dealsHeaderFeaturedContainer).visibility = View.VISIBLE
            val adapter = FeaturedDealsAdapter(deals, onDealClick)
            val pageChangeListener = object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    // Position indexes this bind's list, which is the same list the adapter pages
                    // over, so the caption and the page stay in step.
                    itemView.findViewById<TextView>(GarbeRenViewIds.rowFeaturedDealCompany).text = deals[position].companyName
                }
            }
            // Show the first deal's company before any page change happens.
            pageChangeListener.onPageSelected(0)
            // The last bind's listener is replaced, so a recycled holder keeps one listener.
            this.pageChangeListener?.let { itemView.findViewById<ViewPager>(GarbeRenViewIds.dealsHeaderFeaturedPager).removeOnPageChangeListener(it) }
            this.pageChangeListener = pageChangeListener
            itemView.findViewById<ViewPager>(GarbeRenViewIds.dealsHeaderFeaturedPager)
                .addOnPageChangeListener(pageChangeListener)
            itemView.findViewById<ViewPager>(GarbeRenViewIds.dealsHeaderFeaturedPager).adapter = adapter
            // With one deal there is nothing to page between, so the indicator is hidden. With two
            // or more it is shown and attached to the pager again on each bind.
            if (deals.size == 1) {
                itemView.findViewById<PageIndicator>(GarbeRenViewIds.dealsHeaderFeaturedIndicator).visibility = View.GONE
            } else {
                itemView.findViewById<PageIndicator>(GarbeRenViewIds.dealsHeaderFeaturedIndicator).visibility = View.VISIBLE
                itemView.findViewById<PageIndicator>(GarbeRenViewIds.dealsHeaderFeaturedIndicator)
                    .attachTo(itemView.findViewById<ViewPager>(GarbeRenViewIds.dealsHeaderFeaturedPager))
            }
        } else {
            itemView.findViewById<FrameLayout>(GarbeRenViewIds.dealsHeaderFeaturedContainer).visibility = View.GONE
        }
    }

    private fun showCategories(newCategories: List<Category>) {
        // Binding an equal list again returns here and leaves the chips and their styling
        // untouched.
        if (categories == newCategories) return
        categories = newCategories

        // Clearing happens before the empty check, so an empty list leaves no chips at all, not
        // even the "all" chip.
        itemView.findViewById<LinearLayout>(GarbeRenViewIds.categoriesLayout).removeAllViews()
        if (newCategories.isEmpty()) return

        (listOf(Category.all()) + newCategories).forEach { category ->
            val categoryView = itemView.findViewById<LinearLayout>(GarbeRenViewIds.categoriesLayout).inflate(R.layout.row_deals_category)
            itemView.findViewById<LinearLayout>(GarbeRenViewIds.categoriesLayout).addView(categoryView)
            // The tag holds the category so that highlightCategory can later find this chip by
            // equality.
            categoryView.tag = category
            categoryView.setOnClickListener(CategoryClickListener(category))
            categoryView.findViewById<TextView>(GarbeRenViewIds.categoryName).text = category.name
            categoryView.findViewById<ImageView>(GarbeRenViewIds.categoryIcon).setImageResource(category.icon.iconResourceFor())
            // If the saved selection is not in the new list, no chip is highlighted.
            if (selectedCategory == category) {
                highlightCategory(category)
            }
        }

        // Remove the trailing (right) margin of the last category.
        itemView.findViewById<LinearLayout>(GarbeRenViewIds.categoriesLayout).children().lastOrNull()?.let {
            // The cast requires the chip's layout params to carry margins. For example, margins
            // (8, 0, 8, 0) become (8, 0, 0, 0).
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(params.leftMargin, params.topMargin, 0, params.bottomMargin)
            it.requestLayout()
        }
    }

    /**
     * Every chip is reset to unselected, then the chip whose tag equals the category is selected.
     * With no match, all chips end up unselected.
     */
    private fun highlightCategory(category: Category) {
        itemView.findViewById<LinearLayout>(GarbeRenViewIds.categoriesLayout).children().forEach { categoryView ->
            categoryView.styleUnselected()
            if (categoryView.tag == category) {
                categoryView.styleSelected()
            }
        }
    }

    /**
     * SRC_IN paints the icon's opaque pixels in the text color, so icon and label match.
     */
    private fun View.styleSelected() {
        setBackgroundColor(selectedBackgroundColor)
        findViewById<TextView>(GarbeRenViewIds.categoryName).setTextColor(selectedTextColor)
        findViewById<ImageView>(GarbeRenViewIds.categoryIcon).setColorFilter(selectedTextColor, PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(GarbeRenViewIds.categoryIcon).imageTintList = ColorStateList.valueOf(selectedTextColor)
    }

    private fun View.styleUnselected() {
        setBackgroundColor(unselectedBackgroundColor)
        findViewById<TextView>(GarbeRenViewIds.categoryName).setTextColor(unselectedTextColor)
        findViewById<ImageView>(GarbeRenViewIds.categoryIcon).setColorFilter(unselectedTextColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Maps an icon key to a drawable. Unknown keys fall back to the market icon, so "icon-foo"
     * gives ic_market.
     */
    @DrawableRes
    private fun String.iconResourceFor(): Int =
        when (this) {
            "icon-bell" -> R.drawable.ic_bell
            "icon-dining" -> R.drawable.ic_dining
            "icon-dumbbell" -> R.drawable.ic_dumbbell
            "icon-entertainment" -> R.drawable.ic_entertainment
            "icon-lotus-flower" -> R.drawable.ic_lotus_flower
            "icon-market" -> R.drawable.ic_market
            "icon-paw" -> R.drawable.ic_paw
            "icon-pay" -> R.drawable.ic_pay
            "icon-shopping" -> R.drawable.ic_shopping
            "icon-sign-post" -> R.drawable.ic_sign_post
            else -> R.drawable.ic_market
        }

    /**
     * This is an inner class so that it can write selectedCategory. It stores the choice first,
     * then restyles the chips, then notifies the callback.
     */
    private inner class CategoryClickListener(private val category: Category) : View.OnClickListener {
        override fun onClick(v: View) {
            selectedCategory = category
            highlightCategory(category)
            onCategorySelected(category)
        }
    }
}
