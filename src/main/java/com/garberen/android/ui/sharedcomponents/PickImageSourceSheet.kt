/*
 * Shows a bottom sheet with camera and gallery choices and passes the user's pick to callbacks set
 * through setSelectionCallbacks. Each choice runs its callback and then dismisses the sheet.
 * Cancelling the sheet without choosing finishes the hosting activity. Below API level M, the
 * option icons are tinted with the theme's colorPrimary.
 */
package com.garberen.android.ui.sharedcomponents

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.util.getThemedColor
import com.garberen.android.util.tintDrawables
import com.garberen.onelakeplace.R

class PickImageSourceSheet : BottomSheetDialogFragment() {
    /**
     * Both actions stay null until setSelectionCallbacks is called, so a tap before that only
     * dismisses the sheet.
     */
    private var cameraAction: (() -> Unit)? = null
    private var galleryAction: (() -> Unit)? = null

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        // A cancel, such as a back press or a tap outside the sheet, closes the whole activity and
        // not just the sheet.
        activity?.finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_pick_image_source, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assign click listeners.
        requireView().findViewById<TextView>(GarbeRenViewIds.pickImageSourceCamera).setOnClickListener {
            // The callback runs before dismiss, so it executes while the fragment is still
            // attached.
            cameraAction?.invoke()
            dismiss()
        }
        requireView().findViewById<TextView>(GarbeRenViewIds.pickImageSourceGallery).setOnClickListener {
            galleryAction?.invoke()
            dismiss()
        }

        // Tint the icons with the primary color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // This branch runs only below API level M (23). On newer devices the option drawables
            // are not tinted here.
            val themedContext = requireContext()
            val colorPrimary = themedContext.getThemedColor(R.attr.colorPrimary)
            val cameraTextView = requireView().findViewById<TextView>(GarbeRenViewIds.pickImageSourceCamera)
            cameraTextView.tintDrawables(colorPrimary)
            val galleryTextView = requireView().findViewById<TextView>(GarbeRenViewIds.pickImageSourceGallery)
            galleryTextView.tintDrawables(colorPrimary)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // region Factory
    companion object PickImageSourceSheetFactory {
        fun newInstance(): PickImageSourceSheet {
            return PickImageSourceSheet()
        }
    }
    // endregion

    // region Public methods
    fun setSelectionCallbacks(onCameraSelected: () -> Unit, onGallerySelected: () -> Unit) {
        // This replaces any callbacks set earlier. The click listeners read these fields at click
        // time, so they can be set before or after the sheet is shown.
        this.cameraAction = onCameraSelected
        this.galleryAction = onGallerySelected
    }
    // endregion
}
