/*
 * Lists reservable spaces and rentables from a `ReservablesViewModel` scoped to the activity, and
 * passes space clicks to the host activity. `onAttach` requires the host to implement the click
 * interface and stores it. `onViewCreated` attaches the adapter, and `onActivityCreated` starts
 * observing the view model and pushes each non-null value into the adapter. `onDetach` clears the
 * listener.
 */
package com.garberen.android.ui.reservations

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.ViewIds as GarbeRenViewIds
import com.garberen.android.model.ReservableSpace
import com.garberen.android.util.ScopedFragment
import com.garberen.onelakeplace.R

/**
 * Lists [ReservableSpace]s and rentables.
 */
class ReservablesFragment : ScopedFragment() {

    override val screenName: String = "Reservable Spaces"

    /**
     * Set only between `onAttach` and `onDetach`. The adapter callback is null-safe, so a click
     * outside that window is dropped.
     */
    private var listener: OnReservableSpaceClickListener? = null

    /**
     * Created once per fragment instance, so it outlives view recreation. The lambda reads
     * `listener` at click time, not when the adapter is built.
     */
    private val adapter = ReservablesAdapter { reservableSpace ->
        listener?.onReservableSpaceClick(reservableSpace)
    }

    /**
     * Observing with `viewLifecycleOwner` removes the observer when the view is destroyed. This
     * keeps observers from stacking up when the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // `requireActivity()` scopes the view model to the activity, so its reservables are
        // shared with this fragment.
        ViewModelProviders.of(requireActivity()).get(ReservablesViewModel::class.java)
            .reservables
            .observe(viewLifecycleOwner, Observer { reservables ->
                reservables ?: return@Observer

                adapter.setItems(reservables.reservableSpaces, reservables.rentables)
            })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnReservableSpaceClickListener) {
            listener = context
        } else {
            // The fragment cannot work without a click receiver, so attaching to any other host
            // fails immediately.
            throw ClassCastException("$context must implement OnReservableSpaceClickListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_reservables, container, false)
    }

    /**
     * Drops the host reference so the detached fragment no longer holds the activity.
     */
    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(GarbeRenViewIds.reservablesRecycler).adapter = adapter
    }

    /**
     * Implemented by the host to receive clicks on a [ReservableSpace].
     */
    interface OnReservableSpaceClickListener {
        fun onReservableSpaceClick(reservableSpace: ReservableSpace)
    }

    companion object {
        fun newInstance() = ReservablesFragment()
    }
}
