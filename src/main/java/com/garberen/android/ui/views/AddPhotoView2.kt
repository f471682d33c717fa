package com.garberen.android.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.onelakeplace.R.styleable as StyleableIds
import com.bumptech.glide.Glide
import com.garberen.onelakeplace.R

/**
 * View that shows a label and a preview image of a photo to add, with a loading indicator.
 * Picking the photo is handled elsewhere, i.e. this does not launch any intent
 */

class AddPhotoView2 : ConstraintLayout {

  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    // Use the borderless ripple as foreground on Marshmallow or higher
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // This local shadows the constructor's attrs only inside this block, so the null check
      // further down still tests the XML attributes.
      val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
      val drawable = attrs.getDrawable(0)
      attrs.recycle()
      foreground = drawable
    }

    background = ContextCompat.getDrawable(context, R.drawable.inset_field_background)

    // Inflate the layout into this view
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Passing this as root attaches the layout's children directly, so the label lookup below only
    // works after this inflate.
    inflater.inflate(R.layout.view_add_photo, this)

    if (attrs != null) {
      val a = context.obtainStyledAttributes(attrs, StyleableIds.AddPhotoView2)

      // Index 0 is the first entry of StyleableIds.AddPhotoView2; an absent attribute yields null
      // and leaves the label empty.
      val label = a.getString(StyleableIds.AddPhotoView2_label)

      a.recycle()

      val labelView: TextView = findViewById(GarbeRenViewIds.addPhotoViewLabel)
      labelView.text = label
    }
  }

  fun setPreviewLoading(loading: Boolean) {
    findViewById<ProgressBar>(GarbeRenViewIds.addPhotoViewPreviewLoading).visibility = if (loading) View.VISIBLE else View.GONE
  }

  fun setImagePreview(bitmap: Bitmap) {
    // Hides the indicator before the load, so the preview is never drawn under a spinner even if
    // setPreviewLoading(false) was never called.
    findViewById<ProgressBar>(GarbeRenViewIds.addPhotoViewPreviewLoading).visibility = View.GONE
    Glide.with(this)
        .load(bitmap)
        .into(findViewById<ImageView>(GarbeRenViewIds.addPhotoViewPreviewImage))
  }

}
