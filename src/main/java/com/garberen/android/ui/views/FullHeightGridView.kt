package com.garberen.android.ui.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

class FullHeightGridView : GridView {

  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

  private var lastCount: Int = 0

  override fun onDraw(canvas: Canvas) {
    if (getCount() != lastCount) {
      // Our child count is not the same as our previous draw.  Assume the children
      // have changed and make ourselves big enough to hold all the children.
      lastCount = getCount()
      val lp = layoutParams
      // Row count rounds up: 7 items in 3 columns with 100px rows gives 3 rows, so 300px; zero
      // items give 0.
      lp.height = (getCount() + getNumColumns() - 1) / getNumColumns() * (if (lastCount > 0) (getChildAt(0).height) else 0)
      setLayoutParams(lp)
    }

    super.onDraw(canvas)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Measure with the largest possible height so that all rows are laid out
    val expandSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST)
    super.onMeasure(widthMeasureSpec, expandSpec)

    val lp = layoutParams
    // Copying the measured height into the layout params makes the parent allot the full grid
    // height on the next layout pass.
    lp.height = measuredHeight
    layoutParams = lp
  }
}
