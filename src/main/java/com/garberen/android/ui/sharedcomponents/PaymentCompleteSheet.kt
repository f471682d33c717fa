/*
 * Shows a bottom sheet that summarises a purchase and tells the host when the user confirms it.
 * newInstance stores a PaymentArguments parcelable in the fragment arguments under "ARGUMENTS",
 * and onCreate reads it back. onViewCreated then fills the title, info lines, price, payment
 * method and button label from it. The host sets onCompleteAction, which runs when the confirm
 * button is pressed.
 */
package com.garberen.android.ui.sharedcomponents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.setTextOrHide
import com.garberen.onelakeplace.R

open class PaymentCompleteSheet : BottomSheetDialogFragment() {
    /**
     * The host sets this after creating the sheet. If it is still null, a confirm tap only
     * disables the button.
     */
    var onCompleteAction: (() -> Unit)? = null

    private lateinit var paymentArguments: PaymentArguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This throws IllegalArgumentException when the sheet was created without the "ARGUMENTS"
        // entry. That lets the later lifecycle methods rely on paymentArguments being initialised.
        paymentArguments = arguments?.getParcelable("ARGUMENTS") ?: throw IllegalArgumentException("ARGUMENTS is required")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assign click listeners.
        view.findViewById<Button>(GarbeRenViewIds.bsPaymentCompleteButton)?.setOnClickListener(object : DebouncedClickListener(500L) {
            // The button is disabled before the callback runs. Once one debounced click gets
            // through, later taps cannot trigger onCompleteAction again.
            override fun onDebouncedClick(v: View) {
                view.findViewById<Button>(GarbeRenViewIds.bsPaymentCompleteButton).apply {
                    isEnabled = false
                }
                onCompleteAction?.invoke()
            }
        })

        // Assign values to views.
        view.findViewById<TextView>(GarbeRenViewIds.bsPaymentTitle).text = getString(R.string.bs_payment_title_purchase, paymentArguments.purchaseOptionName)
        view.findViewById<TextView>(GarbeRenViewIds.bsPaymentInfoLine1).text = paymentArguments.line1
        view.findViewById<TextView>(GarbeRenViewIds.bsPaymentInfoLine2).text = paymentArguments.line2
        // Unlike the other lines, the nullable third line goes through setTextOrHide instead of
        // being assigned directly.
        view.findViewById<TextView>(GarbeRenViewIds.bsPaymentInfoLine3).setTextOrHide(paymentArguments.line3)
        view.findViewById<TextView>(GarbeRenViewIds.bsPaymentPrice).text = paymentArguments.price
        view.findViewById<TextView>(GarbeRenViewIds.bsPaymentMethod).text = paymentArguments.paymentMethod
        // completeAction is a string resource id. Its text is put into the complete-button format
        // string to make the button label.
        val completeActionString = getString(paymentArguments.completeAction)
        view.findViewById<Button>(GarbeRenViewIds.bsPaymentCompleteButton).text = getString(R.string.bs_payment_button_complete, completeActionString)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // region Factory
    companion object PaymentCompleteSheetFactory {
        fun newInstance(paymentArguments: PaymentArguments): PaymentCompleteSheet {
            return PaymentCompleteSheet().apply {
                // Create bundle with custom payment arguments.
                arguments = Bundle().apply {
                    // This key must match the one onCreate reads, or onCreate throws.
                    putParcelable("ARGUMENTS", paymentArguments)
                }
            }
        }
    }
    // endregion
}
