/*
 * Displays one I Want To action as an icon, a verb and a name, chosen once at construction from
 * the actionType XML attribute. The constructor reads the attribute's integer and maps it to an
 * IWantToAction through fromValue. It then fills the three child views through setIconAndText and
 * keeps the result, which callers read through action. The view is clickable and, on Marshmallow
 * and above, has a borderless ripple foreground for touch feedback.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.onelakeplace.R.styleable as StyleableIds
import com.garberen.onelakeplace.R

/**
 * View for an I Want To action.  It shows an icon, a verb, and a name.
 */

class IWantToActionView : ConstraintLayout {

  /**
   * Only the constructor assigns this, so action stays fixed for the view's lifetime and is null
   * when the attribute is absent.
   */
  private var currentAction: IWantToAction? = null
  val action
    get() = currentAction

  @JvmOverloads constructor(
      context: Context,
      attrs: AttributeSet? = null,
      defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    // Use the borderless ripple as foreground on Marshmallow or higher
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
      val drawable = attrs.getDrawable(0)
      attrs.recycle()
      foreground = drawable
    }

    // Making the whole view clickable lets the ripple foreground react and lets a click listener
    // receive taps anywhere on it.
    isClickable = true

    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.view_i_want_to_action, this)

    if (attrs != null) {
      val a: TypedArray = context.theme.obtainStyledAttributes(attrs, StyleableIds.IWantToActionView, 0, 0)

      // Without actionType, the children keep whatever the inflated layout shows and action is
      // null. An explicit -1 also yields null, and setIconAndText then changes nothing.
      currentAction = if (a.hasValue(StyleableIds.IWantToActionView_actionType)) {
        val type = a.getInt(StyleableIds.IWantToActionView_actionType, -1)

        // An integer outside -1..7 throws IllegalArgumentException here, so inflating a layout
        // with such a value fails.
        IWantToAction.fromValue(type).also {
          setIconAndText(it)
        }
      } else null

      a.recycle()
    }
  }

  /**
   * Each branch sets the same three views, and null matches no branch, leaving them as they are.
   * PAYMENTS_PORTAL and PAYMENT share the dollar icon and differ only in their strings.
   */
  private fun setIconAndText(action: IWantToAction?) {
    when (action) {
      IWantToAction.BULLETIN -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_bulletin)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_bulletin_board)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_bulletin_board)
      }

      IWantToAction.MAINTENANCE_REQUEST -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_maintenance)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_maintenance_request)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_maintenance_request)
      }

      IWantToAction.RESERVATION -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_reservations_small)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_reservation)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_reservation)
      }

      IWantToAction.PAYMENTS_PORTAL -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_dollar)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_payments_portal)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_payments_portal)
      }

      IWantToAction.PAYMENT -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_dollar)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_payments)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_payments)
      }

      IWantToAction.VISITOR -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_guests_small)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_visitors)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_visitors)
      }

      IWantToAction.AUTHORIZED_ENTRANT -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_authorized_entrant_small)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_authorized_entrant)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_authorized_entrant)
      }

      IWantToAction.REGISTER_PET -> {
        findViewById<ImageView>(GarbeRenViewIds.iWantToActionIcon).setImageResource(R.drawable.ic_pets_black_24dp)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionVerb).setText(R.string.iwt_action_verb_register_pet)
        findViewById<TextView>(GarbeRenViewIds.iWantToActionName).setText(R.string.iwt_action_name_register_pet)
      }
    }
  }

  /**
   * fromValue maps integers to constants explicitly, so reordering these entries does not change
   * which actionType value selects which action. Adding an entry needs a new branch in both
   * fromValue and setIconAndText.
   */
  enum class IWantToAction {
    BULLETIN,
    MAINTENANCE_REQUEST,
    RESERVATION,
    PAYMENTS_PORTAL,
    PAYMENT,
    VISITOR,
    AUTHORIZED_ENTRANT,
    REGISTER_PET;

    companion object {
      /**
       * -1 matches the default the constructor passes to getInt and maps to no action rather than
       * failing; for example, 4 gives PAYMENT.
       */
      fun fromValue(value: Int): IWantToAction? {
        return when (value) {
          -1 -> null
          0  -> IWantToAction.BULLETIN
          1  -> IWantToAction.MAINTENANCE_REQUEST
          2  -> IWantToAction.RESERVATION
          3  -> IWantToAction.PAYMENTS_PORTAL
          4  -> IWantToAction.PAYMENT
          5  -> IWantToAction.VISITOR
          6  -> IWantToAction.AUTHORIZED_ENTRANT
          7  -> IWantToAction.REGISTER_PET
          else -> throw IllegalArgumentException("Unknown value $value")
        }
      }
    }
  }
}
