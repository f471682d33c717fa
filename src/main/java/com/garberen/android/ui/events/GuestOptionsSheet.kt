/*
 * Bottom sheet that lists guest options as tappable text rows and hands the chosen option to a
 * callback.
 */
package com.garberen.android.ui.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.GuestOption
import com.garberen.onelakeplace.R

class GuestOptionsSheet : BottomSheetDialogFragment() {
    /**
     * Rows are added only if the sheet's view already exists; called earlier, this does nothing.
     * Each call appends rows, so a second call lists the options twice.
     */
    fun showGuestOptions(guestOptions: List<GuestOption>, onGuestOptionSelected: (GuestOption) -> Unit) {
        getView()?.apply {
            guestOptions.forEach { guestOption ->
                val textView = this@GuestOptionsSheet.layoutInflater.inflate(R.layout.row_guest_option, findViewById<LinearLayout>(GarbeRenViewIds.bsGuestOptionsList), false) as TextView
                // The row is inflated with attachToRoot false so its layout params come from the
                // list, then added by hand.
                findViewById<LinearLayout>(GarbeRenViewIds.bsGuestOptionsList).addView(textView)
                textView.text = guestOption.name
                textView.setOnClickListener {
                    // The sheet is not dismissed here; the callback decides what happens next.
                    onGuestOptionSelected(guestOption)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_guest_options, container, false)
    }

    companion object {
        fun newInstance(): GuestOptionsSheet {
            return GuestOptionsSheet()
        }
    }
}
