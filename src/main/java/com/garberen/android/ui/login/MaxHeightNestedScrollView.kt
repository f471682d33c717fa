package com.garberen.android.ui.login

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import com.garberen.android.util.scaleSp

/**
 * A NestedScrollView that never grows taller than a fixed maximum height.
 */
class MaxHeightNestedScrollView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0)
    : NestedScrollView(context, attributeSet, defStyleAttr) {

    /**
     * 200 scaled through scaleSp, so the cap follows the user's font scale.
     */
    private val maxHeight = context.scaleSp(200)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Cap the height at maxHeight, ignoring the height spec from the parent
        val maxHeightMeasureSpec =
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        // AT_MOST lets short lists wrap to their content while long ones stop at maxHeight and
        // scroll.
        super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec)
    }
}
