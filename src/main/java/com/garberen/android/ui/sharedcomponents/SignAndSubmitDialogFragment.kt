/*
 * Shows a dialog where the user reads HTML legal text, ticks an agreement box and draws a
 * signature, then hands the signature bitmap to the host through OnSubmitListener. The host
 * context must implement that interface: onAttach binds it and onDetach clears it. The submit
 * button is enabled only while the box is checked and the pad holds a signature, and the signature
 * pad callbacks and checkbox listener both update it. An optional package id changes the submit
 * label and is passed back with the signature.
 */
package com.garberen.android.ui.sharedcomponents

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.onelakeplace.R

import kotlinx.android.synthetic.main.fragment_dialog_sign_and_submit.view.*

class SignAndSubmitDialogFragment : DialogFragment() {
    private var listener: OnSubmitListener? = null

    companion object {
        private const val ARG_LEGAL_TEXT = "arg_legal_text"
        private const val ARG_RESIDENT_SELF_SERVE_PACKAGE_ID = "arg_resident_self_serve_package_id"

        /**
         * The package id may be null. It is stored under its key either way, and its presence
         * later switches the submit label.
         */
        fun newInstance(legalText: String, residentSelfServePackageId: String? = null) =
            SignAndSubmitDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEGAL_TEXT, legalText)
                    putString(ARG_RESIDENT_SELF_SERVE_PACKAGE_ID, residentSelfServePackageId)
                }
            }
    }

    interface OnSubmitListener {
        fun onSubmit(signature: Bitmap, residentSelfServePackageId: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host context does not implement
        // OnSubmitListener.
        listener = context as OnSubmitListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must run here, before the dialog gets its content, because window features cannot be
        // requested after the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_sign_and_submit, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener lets the submit click become a no-op once detached.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // A missing legal text shows an empty body.
        requireView().legalText.setHtml(arguments?.getString(ARG_LEGAL_TEXT) ?: "")

        if (arguments?.getString(ARG_RESIDENT_SELF_SERVE_PACKAGE_ID) != null) {
            requireView().submitSignature.text = resources.getString(R.string.overnight_reservation_text_label_checkout)
        }

        requireView().signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onSigned() {
                // Signing alone is not enough; the button follows the current checkbox state.
                requireView().submitSignature.isEnabled = requireView().checkboxAgree.isChecked
            }

            override fun onClear() {
                requireView().submitSignature.isEnabled = false
                requireView().signaturePadHint.visibility = View.VISIBLE
            }

            override fun onStartSigning() {
                requireView().signaturePadHint.visibility = View.INVISIBLE
            }
        })

        // Submitting needs both the agreement and a non-empty signature.
        requireView().checkboxAgree.setOnCheckedChangeListener { _, isChecked ->
            requireView().submitSignature.isEnabled = isChecked && !requireView().signaturePad.isEmpty
        }
        // Set after the listener is registered, so if the box was checked the change also
        // recomputes the button state.
        requireView().checkboxAgree.isChecked = false

        requireView().clearSignaturePadButton.setOnClickListener {
            requireView().signaturePad.clear()
        }

        requireView().submitSignature.setOnClickListener {
            listener?.let { listener ->
                val signatureBitmap = requireView().signaturePad.signatureBitmap
                // An absent package id falls back to an empty string, since onSubmit takes a
                // non-null id.
                val residentPackageId =
                    arguments?.getString(ARG_RESIDENT_SELF_SERVE_PACKAGE_ID) ?: ""
                listener.onSubmit(signatureBitmap, residentPackageId)
            }
        }
    }
}
