/*
 * Shows the current building's legal text above a signature pad. Submit is enabled only while the
 * agree checkbox is checked and the pad holds a signature. The pad listener and the checkbox
 * listener both recompute that flag, and each reads the other control's current state. Submitting
 * hands the pad's bitmap to the activity-scoped RegisterPetViewModel and navigates up without
 * waiting for the upload.
 */
package com.garberen.android.ui.pets.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.android.Application
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.ScopedFragment
import com.garberen.onelakeplace.R
import org.sufficientlysecure.htmltextview.HtmlTextView

class RegisterPetSignatureFragment : ScopedFragment() {

  override val screenName: String = ""

  override fun shouldTrackScreen(): Boolean = false

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_register_pet_signature, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val building = Application.getInstance().currentBuilding
    val legalText = building.legalText
    // The legal text comes from whichever building is current when the view is created and is
    // rendered as HTML.
    requireView().findViewById<HtmlTextView>(GarbeRenViewIds.legalText).setHtml(legalText)

    requireView()
        .findViewById<SignaturePad>(GarbeRenViewIds.signaturePad)
        .setOnSignedListener(
            object : SignaturePad.OnSignedListener {
              // A finished stroke enables submit only if the user has already agreed.
              override fun onSigned() {
                val checkboxAgree =
                    requireView().findViewById<CheckBox>(GarbeRenViewIds.checkboxAgree)
                requireView().findViewById<Button>(GarbeRenViewIds.submitSignature).isEnabled =
                    checkboxAgree.isChecked
              }

              // Clearing the pad always disables submit and shows the hint again.
              override fun onClear() {
                requireView().findViewById<Button>(GarbeRenViewIds.submitSignature).isEnabled =
                    false
                requireView()
                    .findViewById<TextView>(GarbeRenViewIds.signaturePadHint)
                    .visibility = View.VISIBLE
              }

              override fun onStartSigning() {
                requireView()
                    .findViewById<TextView>(GarbeRenViewIds.signaturePadHint)
                    .visibility = View.INVISIBLE
              }
            })

    val checkboxAgree = requireView().findViewById<CheckBox>(GarbeRenViewIds.checkboxAgree)
    // Checking the box alone is not enough: with a checked box and a blank pad, submit stays
    // disabled.
    checkboxAgree.setOnCheckedChangeListener { _, isChecked ->
      val checkedEnabled =
          isChecked &&
              !requireView()
                  .findViewById<SignaturePad>(GarbeRenViewIds.signaturePad)
                  .isEmpty
      requireView().findViewById<Button>(GarbeRenViewIds.submitSignature).isEnabled =
          checkedEnabled
    }
    // Starts unchecked each time the view is created. Because the listener is already attached, a
    // box that was checked fires it here, which also disables submit.
    checkboxAgree.isChecked = false

    requireView()
        .findViewById<Button>(GarbeRenViewIds.clearSignaturePadButton)
        .setOnClickListener {
          requireView().findViewById<SignaturePad>(GarbeRenViewIds.signaturePad).clear()
        }

    // Scoped to the activity, so this is the same instance, holding the same pending registration,
    // that other fragments of the activity get.
    val viewModel =
        ViewModelProviders.of(requireActivity()).get(RegisterPetViewModel::class.java)

    requireView().findViewById<Button>(GarbeRenViewIds.submitSignature).setOnClickListener {
      val bitmap =
          requireView().findViewById<SignaturePad>(GarbeRenViewIds.signaturePad).signatureBitmap
      // sign launches the upload in a coroutine and returns at once, so navigating up does not
      // wait for the result.
      viewModel.sign(bitmap)
      findNavController().navigateUp()
    }
  }
}
