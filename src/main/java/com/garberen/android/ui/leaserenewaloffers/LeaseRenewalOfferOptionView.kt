/*
 * Draws one renewal option as a card whose radio button holds the checked state that
 * CheckableOptionGroup reads and sets through the Checkable methods. A click anywhere on the card
 * flips the radio button before any outside listener runs. A checked card is raised and its rate
 * text takes the primary color, and an unchecked card goes back to the original color and low
 * elevation.
 */
package com.garberen.android.ui.leaserenewaloffers

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.LayoutInflater

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.garberen.android.util.dpToPx
import com.garberen.onelakeplace.R

import kotlinx.android.synthetic.main.view_lease_renewal_offer_option.view.*

@SuppressLint("ViewConstructor")
class LeaseRenewalOfferOptionView(
    context: Context,
    val optionId: String,
    rate: String,
    description: String
) : CardView(context), CheckableOptionGroup.Checkable {

    init {
        // The borderless ripple foreground is set only on API 23 and later; older devices get no
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val typedValue = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
            val drawable = typedValue.getDrawable(0)
            // The attribute array is recycled as soon as the drawable is read from it.
            typedValue.recycle()
            foreground = drawable
        }

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.view_lease_renewal_offer_option, this)

        leaseRenewalOfferOptionViewRate.text = rate
        leaseRenewalOfferOptionViewDescription.text = description

        // Passing null still goes through the override below, so the card toggles its radio button
        // even before any outside listener is set.
        setOnClickListener(null)

        val colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary)
        // The original text colors are kept so that unchecking can restore them.
        val textColorPrimary = leaseRenewalOfferOptionViewRate.textColors

        val selectedElevation = context.dpToPx(8).toFloat()
        val unselectedElevation = context.dpToPx(2).toFloat()
        cardElevation = unselectedElevation

        // Checking sets the elevation to dpToPx(8) and unchecking to dpToPx(2), whether the change
        // came from a click or from setChecked.
        leaseRenewalOfferOptionViewRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                cardElevation = selectedElevation
                leaseRenewalOfferOptionViewRate.setTextColor(colorPrimary)
            } else {
                cardElevation = unselectedElevation
                leaseRenewalOfferOptionViewRate.setTextColor(textColorPrimary)
            }
        }
    }

    override fun isChecked(): Boolean {
        return leaseRenewalOfferOptionViewRadioButton.isChecked
    }

    override fun setChecked(checked: Boolean) {
        leaseRenewalOfferOptionViewRadioButton.isChecked = checked
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { view ->
            leaseRenewalOfferOptionViewRadioButton.isChecked = !leaseRenewalOfferOptionViewRadioButton.isChecked
            listener?.onClick(view)
        }
    }
}
