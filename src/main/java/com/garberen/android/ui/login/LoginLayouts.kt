/*
 * Extension wrappers that change one constraint on a ConstraintLayout or dim an EditText hint.
 * Each constraint change copies the layout's current constraints into a new ConstraintSet, edits a
 * single entry and applies the set back.
 */
package com.garberen.android.ui.login

import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

// Extension functions with more understandable names
fun ConstraintLayout.setConstraintVisibility(viewId: Int, visibility: Int) = applyConstraintVisibility(this, viewId, visibility)
fun ConstraintLayout.setConstraintMargins(startId: Int, startSide: Int, endId: Int, endSide: Int) = applyConstraintMargins(this, startId, startSide, endId, endSide)
fun EditText.setHintAlpha() = applyHintAlpha(this)

// CONSTRAINT SET STUFF
private fun applyConstraintMargins(constraintLayout: ConstraintLayout, startId: Int, startSide: Int, endId: Int, endSide: Int) {
    // Cloning first carries over the layout's existing constraints, so only this one connection
    // changes.
    ConstraintSet().apply {
        clone(constraintLayout)
        connect(startId, startSide, endId, endSide)
        applyTo(constraintLayout)
    }
}

private fun applyConstraintVisibility(constraintLayout: ConstraintLayout, viewId: Int, visibility: Int) {
    ConstraintSet().apply {
        clone(constraintLayout)
        setVisibility(viewId, visibility)
        applyTo(constraintLayout)
    }
}

private fun applyHintAlpha(view: EditText) {
    // 127.5 rounds to 128, so the hint is about half opaque; this replaces the hint's earlier
    // alpha rather than scaling it.
    val hintColor = ColorUtils.setAlphaComponent(view.currentHintTextColor, 127.5.roundToInt())
    view.setHintTextColor(hintColor)
}
