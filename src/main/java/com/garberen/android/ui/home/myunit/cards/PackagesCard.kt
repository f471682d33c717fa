package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.ResidentPackage
import com.garberen.android.ui.sharedcomponents.SignAndSubmitDialogFragment
import com.garberen.onelakeplace.R

/**
 * Builds the packages card in the given layout. Tapping a package opens the signature screen over
 * the activity, which must be a SignAndSubmitDialogFragment.OnSubmitListener: it checks the
 * package out with the signature.
 */
object PackagesCard {
    fun addPackagesCard(packages: List<ResidentPackage>, linearLayout: LinearLayout, activity: FragmentActivity) {
        // Packages cannot be added: the add button is always hidden and the add action does
        // nothing, so tapping the empty text does nothing too.
        val card = MyUnitCardFactory.createCard(
            containerLayout = linearLayout,
            titleId = R.string.my_unit_card_title_packages,
            emptyTextResource = R.string.my_unit_card_empty_text_packages,
            cardBackground = R.drawable.card_background_packages,
            addClickListener = {},
            hideAddButton = true
        )
        linearLayout.addView(card)
        val rows = card.findViewById<LinearLayout>(GarbeRenViewIds.myUnitCardRowLayout)
        for (residentPackage in packages) {
            // The handler ignores the remove function, so a package's row stays until the card is
            // built again.
            rows.addView(CardRowFactory.createRow(rows, residentPackage.description, residentPackage.receivedAt, R.drawable.ic_package, {
                // A building with no legal text gets an empty string.
                val legalText = Application.getInstance().currentBuilding.legalText ?: ""
                // Added over the activity content with a back stack entry, so Back (or the
                // activity after a checkout) removes the signature screen.
                activity.supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(android.R.id.content, SignAndSubmitDialogFragment.newInstance(legalText, residentPackage.id), "fragment_sign_and_submit")
                    .addToBackStack(null)
                    .commit()
            }))
        }
    }
}
