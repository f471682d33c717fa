/*
 * Shows a spinner of purchase options from the parcelled PurchaseOptionsArguments, keeps a price
 * line in step with the selection, and opens a PaymentCompleteSheet for the chosen option when
 * Next is tapped. The arguments are read in onCreate, and screenName, purchaseType and the payment
 * fields all depend on them, so none of these may be read before onCreate. When the sheet reports
 * completion, the sheet is made non-cancelable and onPurchaseOptionSelected is called. The host
 * later calls allowPaymentSheetCancel to make the sheet dismissable again.
 */
package com.garberen.android.ui.sharedcomponents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import com.garberen.android.model.PurchaseOption
import com.garberen.android.util.ScopedFragment
import com.garberen.onelakeplace.R

import kotlinx.android.synthetic.main.fragment_purchase_options.view.*

open class PurchaseOptionsFragment : ScopedFragment() {
    private lateinit var purchaseOptionsArguments: PurchaseOptionsArguments
    // Plain field, not kept in the arguments Bundle, so a recreated fragment starts with it null
    // until the host sets it again.
    var onPurchaseOptionSelected: ((PurchaseOption) -> Unit)? = null

    override val screenName: String
        get() = purchaseOptionsArguments.screenName

    // Lazy because getString needs the fragment attached and the arguments loaded. The string is
    // resolved once, on first price update.
    private val purchaseType by lazy { getString(purchaseOptionsArguments.purchaseType) }

    companion object {
        private const val ARGUMENTS = "ARGUMENTS"
        private const val FRAG_TAG_PAYMENTS_BOTTOM_SHEET = "FRAG_TAG_PAYMENTS_BOTTOM_SHEET"

        /**
         * Arguments go in a Bundle so they survive recreation of the fragment, which the platform
         * rebuilds through the no-argument constructor.
         */
        fun newInstance(purchaseOptionsArguments: PurchaseOptionsArguments) =
            PurchaseOptionsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGUMENTS, purchaseOptionsArguments)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrong-typed ARGUMENTS entry fails fast here instead of later at a lateinit
        // read.
        purchaseOptionsArguments =
            arguments?.getParcelable<PurchaseOptionsArguments>(ARGUMENTS) as? PurchaseOptionsArguments
                ?: throw IllegalArgumentException("$ARGUMENTS is required")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the option from the tag of the spinner's current row view; if there is no row or
        // the tag isn't a PurchaseOption, Next does nothing.
        fun getSelectedPurchaseOption(): PurchaseOption? =
            view.purchaseOptionsSpinner.selectedView?.tag as? PurchaseOption

        view.purchaseOptionsSpinner.run {
            adapter = PurchaseOptionAdapter(requireContext(), purchaseOptionsArguments.purchaseOptions)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    selectedView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Rows whose tag is not a PurchaseOption are ignored, leaving the last price
                    // shown.
                    val selectedPurchaseOption = selectedView?.tag as? PurchaseOption
                    if (selectedPurchaseOption != null) {
                        updatePriceDisplay(selectedPurchaseOption)
                    }
                }
            }

            // Fills the price text for the starting selection at once, so it doesn't stay empty
            // until the selection callback runs. An empty list has no selection (position -1) and
            // no price.
            val spinner = view.purchaseOptionsSpinner
            val currentPosition = spinner.selectedItemPosition
            val currentItem = purchaseOptionsArguments.purchaseOptions.getOrNull(currentPosition)
            currentItem?.let { updatePriceDisplay(it) }
        }
        view.purchaseOptionsNextButton.setOnClickListener {
            getSelectedPurchaseOption()?.let { selectedPurchaseOption ->
                val paymentSheet = PaymentCompleteSheet.newInstance(
                    buildPaymentArgs(
                        selectedPurchaseOption
                    )
                )
                paymentSheet.show(childFragmentManager, FRAG_TAG_PAYMENTS_BOTTOM_SHEET)
                // After the payment completes, back and outside taps can no longer dismiss the
                // sheet until allowPaymentSheetCancel sets it cancelable again.
                paymentSheet.onCompleteAction = {
                    paymentSheet.isCancelable = false
                    onPurchaseOptionSelected?.invoke(selectedPurchaseOption)
                }
            }
        }
    }

    // Finds the sheet by the tag it was shown with; if none is showing, nothing happens.
    fun allowPaymentSheetCancel() {
        (childFragmentManager.findFragmentByTag(FRAG_TAG_PAYMENTS_BOTTOM_SHEET) as? PaymentCompleteSheet)?.apply {
            isCancelable = true
        }
    }

    // Combines the chosen option's name and price with the fixed lines, payment method and
    // complete action from the arguments. The order is positional and must match PaymentArguments.
    private fun buildPaymentArgs(purchaseOption: PurchaseOption): PaymentArguments {
        return PaymentArguments(
            purchaseOption.name,
            purchaseOptionsArguments.line1,
            purchaseOptionsArguments.line2,
            purchaseOptionsArguments.line3,
            purchaseOption.price,
            purchaseOptionsArguments.paymentMethod,
            purchaseOptionsArguments.completeAction
        )
    }

    // Formats the purchase type and option price into the display string. The safe call on view
    // makes this a no-op once the view is destroyed.
    private fun updatePriceDisplay(purchaseOption: PurchaseOption) {
        val priceDisplayText =
            getString(
                R.string.purchase_options_price_display,
                purchaseType,
                purchaseOption.price
            )
        view?.purchaseOptionsCurrentlySelectedPrice?.text = priceDisplayText
    }
}
