package com.garberen.android.ui.login

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.getSystemService
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.core.view.isVisible
import com.garberen.android.auth.AvailableBuilding
import com.garberen.android.util.closeKeyboard
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.view_building_select.view.*
import kotlin.math.roundToInt

/**
 * Dropdown of buildings that opens while the view holds focus and closes when it loses it; a tap
 * while focused toggles it instead.
 */
class BuildingSelectView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attributeSet, defStyleAttr) {

    private val layoutInflater by lazy { context.getSystemService<LayoutInflater>()!! }
    /**
     * Starts as -1 (opaque white) until setColor is called; building rows inflated before then
     * keep this value until setColor repaints them.
     */
    private var textColor = -1
    var selectedBuildingId: String? = null
        private set

    init {
        // Initialize the view
        layoutInflater.inflate(R.layout.view_building_select, this)
        orientation = LinearLayout.VERTICAL

        // Make the view focusable to detect focus changes
        isClickable = true
        // Without focusability, requestFocus in the tap handler would fail and onFocusChanged
        // would never open the dropdown.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        buildingSelectTappable.setOnClickListener {
            if (hasFocus()) {
                // Case #1: We already have focus and the user tapped the view
                updateDropdownState(null)
            } else {
                // Case #2: We do not have focus and the user tapped to obtain it
                requestFocus()
            }
        }
        // Done here rather than in init because the synthetic view lookups need the inflated
        // children.
        buildingSelectText.setTextColor(textColorClosed)
    }

    /**
     * Focus drives the open state, so tapping another field closes the dropdown without extra
     * wiring.
     */
    override fun onFocusChanged(hasFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect)

        // Open or close the dropdown to match the focus
        updateDropdownState(hasFocus)

        // Always hide the keyboard when focus changes
        closeKeyboard()
    }

    /**
     * Null toggles from the current scroll view visibility; true or false forces that state.
     */
    private fun updateDropdownState(newState: Boolean?) {
        // Determine new state based on provided value or toggle the view's state
        val open = newState ?: (buildingSelectBuildingScrollView.visibility != View.VISIBLE)

        // Update visibility
        buildingSelectBuildingScrollView.visibility = if (open) View.VISIBLE else View.GONE

        // Update icon
        val icon = if (open) {
            R.drawable.ic_arrow_drop_up_black_24dp
        } else {
            R.drawable.ic_arrow_drop_down_black_24dp
        }
        buildingSelectDropdownIcon.setImageResource(icon)

        // Update text color
        val color = if (open) textColorOpen else textColorClosed
        buildingSelectText.setTextColor(color)
    }

    /**
     * Replaces the whole list; an empty list leaves the dropdown with no rows but still openable.
     */
    fun setBuildings(buildings: List<AvailableBuilding>) {
        // Clear out any existing TextViews
        buildingSelectBuildingContainer.removeAllViews()

        buildings.forEach { building ->
            val textView = layoutInflater.inflate(R.layout.view_building_select_item,
                                                  buildingSelectBuildingContainer, false) as TextView
            textView.text = building.name
            textView.setTextColor(textColor)
            buildingSelectBuildingContainer.addView(textView)

            // Each row holds its own building, so the selection never depends on the row's index.
            textView.setOnClickListener(BuildingClickListener(building, this))
        }
    }

    /**
     * Stores the colour first because textColorClosed and textColorOpen read it back.
     */
    fun setColor(color: Int) {
        textColor = color

        // Update text color, depending on the current state
        buildingSelectText.setTextColor(if (buildingSelectBuildingScrollView.isVisible) textColorOpen else textColorClosed)

        // Update the dropdown icon and the building names themselves
        buildingSelectDropdownIcon.setColorFilter(color)
        buildingSelectBuildingContainer.children.forEach {
            if (it is TextView) {
                it.setTextColor(color)
            }
        }
    }

    fun clearSelection() {
        selectedBuildingId = null
        buildingSelectText.setText(R.string.view_building_select_prompt)
        updateDropdownState(false)
    }

    private val textColorClosed
        get() = textColor

    /**
     * Same colour at about half alpha: 127.5 rounds to 128 of 255, so 0xFFFFFFFF becomes
     * 0x80FFFFFF.
     */
    private val textColorOpen
        get() = ColorUtils.setAlphaComponent(textColorClosed, 127.5.roundToInt())

    private class BuildingClickListener(
        private val building: AvailableBuilding,
        private val selectView: BuildingSelectView
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            // Selection is set only here or cleared in clearSelection; the id stays null until a
            // row is tapped.
            selectView.selectedBuildingId = building.id
            selectView.buildingSelectText.text = building.name
            selectView.updateDropdownState(false)
        }
    }
}
