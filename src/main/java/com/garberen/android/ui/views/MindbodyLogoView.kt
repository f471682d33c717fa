/*
 * Shows a fixed-size logo image that opens MINDBODY_URI with an ACTION_VIEW intent when tapped.
 * Its width and height come from dimension resources, read once at construction. onMeasure reports
 * exactly that size and ignores the parent's measure specs.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.garberen.onelakeplace.R

class MindbodyLogoView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

  private val logoWidth = context.resources.getDimension(R.dimen.mindbody_logo_width).toInt()
  private val logoHeight = context.resources.getDimension(R.dimen.mindbody_logo_height).toInt()

  init {
    setImageResource(R.drawable.mindbody_logo)
    contentDescription = context.getString(R.string.content_description_mindbody_logo)
    setOnClickListener {
      val intent = Intent(Intent.ACTION_VIEW).setData(MINDBODY_URI)
      context.startActivity(intent)
    }
  }

  /**
   * Skipping super is allowed here because setMeasuredDimension is called directly.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(logoWidth, logoHeight)
  }
}
