/*
 * Hosts the reservables list fragment and starts the booking screen for a tapped space. The
 * activity watches the ReservablesViewModel only to hide the loading view and to report a failed
 * load. It does not pass the list on itself. An overnight booking is started for a result, so a
 * completed stay can close this screen too.
 */
package com.garberen.android.ui.reservations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garberen.android.model.ReservableSpace
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.toastNetworkError
import com.garberen.android.util.visible
import com.garberen.onelakeplace.R

/** Lists the reservable spaces and rentables; a space opens its hourly or overnight booking. */
class ReservableSpacesActivity : BrandedActivity(), ReservablesFragment.OnReservableSpaceClickListener {

    override val screenName = "Reservable Spaces"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservable_spaces)
        // The view model is scoped to this activity, so its single load survives rotation. The
        // first value, either the list or null, hides the spinner, and null means the request
        // failed.
        ViewModelProviders.of(this).get(ReservablesViewModel::class.java).reservables.observe(this, Observer {
            findViewById<View>(R.id.reservableSpacesLoading).visible(false)
            if (it == null) toastNetworkError()
        })
        // After recreation the fragment manager restores the fragment by itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.reservableSpacesContent, ReservablesFragment.newInstance()).commit()
        }
    }

    override fun onReservableSpaceClick(reservableSpace: ReservableSpace) {
        // Only overnight bookings report back; an hourly booking is started without a request
        // code, so this list stays open after it.
        if (reservableSpace.overnight) {
            startActivityForResult(OvernightReservationActivity.createIntent(this, reservableSpace), REQUEST_OVERNIGHT)
        } else {
            startActivity(ReservationActivity.createIntent(this, reservableSpace))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A stay was booked: back to home, whose reservations card lists it
        if (requestCode == REQUEST_OVERNIGHT && resultCode == Activity.RESULT_OK) finish()
    }

    companion object {
        private const val REQUEST_OVERNIGHT = 1

        fun createIntent(context: Context) = Intent(context, ReservableSpacesActivity::class.java)
    }
}
