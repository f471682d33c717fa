/*
 * Attached to an ExtendedFloatingActionButton in a CoordinatorLayout, this behavior lifts the
 * button by the height of any Snackbar that appears. It resets the offset to zero once the
 * snackbar is removed.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar

/**
 * The (Context, AttributeSet) constructor lets a layout name this class as the button's behavior.
 */
class ExtendedFabBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<ExtendedFloatingActionButton>(context, attrs) {

  override fun layoutDependsOn(parent: CoordinatorLayout, child: ExtendedFloatingActionButton, dependency: View): Boolean {
    return dependency is Snackbar.SnackbarLayout
  }

  override fun onDependentViewChanged(parent: CoordinatorLayout, child: ExtendedFloatingActionButton, dependency: View): Boolean {
    // Move the button up by the snackbar's height
    child.translationY = -dependency.height.toFloat()

    return true
  }

  override fun onDependentViewRemoved(parent: CoordinatorLayout, child: ExtendedFloatingActionButton, dependency: View) {
    super.onDependentViewRemoved(parent, child, dependency)

    child.translationY = 0f
  }
}
