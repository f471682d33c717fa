/*
 * Shows pets from a PetsListViewModel in a recycler, with a registration footer, an empty view and
 * a loading indicator. The view model is built from the repository of the activity-scoped
 * PetsViewModel, and its state LiveData drives what is visible and which errors appear. Only the
 * first loaded list, if it is empty, sends the user to registration. Both navigation helpers check
 * that this screen is still the current destination before navigating.
 */
package com.garberen.android.ui.pets.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.garberen.android.ui.pets.PetsViewModel
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.ScopedFragment
import com.garberen.android.util.showSnackbar
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.fragment_pets_list.*
import kotlinx.android.synthetic.main.fragment_pets_list.view.*

class PetsListFragment : ScopedFragment() {
    override val screenName = "Pets List"

    // Created with the fragment rather than its view, so it outlives view recreation; the
    // FooterAdapter built in onCreateView wraps it.
    private val adapter = PetsListAdapter { onPetEditClick(it) }
    // It is read only on Loaded states and set to false after the first one, so the automatic jump
    // happens at most once per fragment instance.
    private var shouldNavigateOnEmpty = true

    inner class RegisterClickListener(delay: Long = 500L, interval: Long = 500L) :
        DebouncedClickListener(interval) {
        override fun onDebouncedClick(v: View) {
            navigateToRegister()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so every fragment in it that asks for PetsViewModel gets this
        // same instance and repository.
        val petsViewModel = ViewModelProviders.of(requireActivity()).get(PetsViewModel::class.java)
        val viewModel = ViewModelProviders.of(
            this,
            PetsListViewModelFactory(petsViewModel.repository)
        ).get(PetsListViewModel::class.java)

        // Tied to the view's lifecycle, so no updates arrive after onDestroyView and the view
        // lookups below always have a view.
        viewModel.state.observe(viewLifecycleOwner, Observer { petsListState ->
            if (petsListState == null) return@Observer

            // Every state other than Loading hides the spinner, including Error and Loaded.
            petsListLoading.visibility = if (petsListState is PetsListState.Loading) View.VISIBLE else View.GONE

            when (petsListState) {
                is PetsListState.Loaded -> {
                    val pets = petsListState.pets

                    adapter.submitList(pets)

                    // If we're empty, navigate to the registration screen
                    if (pets.isEmpty() && shouldNavigateOnEmpty)
                        navigateToRegister()

                    // Never navigate again
                    shouldNavigateOnEmpty = false

                    val emptyView = requireView().petsListEmptyView
                    emptyView.visibility = if (pets.isEmpty()) View.VISIBLE else View.GONE

                    val recycler = requireView().petsListRecycler
                    recycler.visibility = if (pets.isNotEmpty()) View.VISIBLE else View.GONE
                }

                is PetsListState.Error -> {
                    showSnackbar(requireView(), petsListState.errorMessage)
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pets_list, container, false)
        val recycler = view.petsListRecycler
        // The recycler gets the footer wrapper, not PetsListAdapter itself. The footer button and
        // the empty-view button both lead to registration.
        recycler.adapter = FooterAdapter(adapter) { navigateToRegister() }
        view.petsListEmptyRegisterButton.setOnClickListener(RegisterClickListener())
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun navigateToRegister() {
        val controller = findNavController()
        // Returns without navigating if another destination is already shown, for example when an
        // earlier tap has already left this screen.
        if (controller.currentDestination?.id != R.id.petsListFragment) return
        controller.navigate(PetsListDirections.toRegisterPet())
    }

    private fun onPetEditClick(petId: String) {
        val controller = findNavController()
        if (controller.currentDestination?.id != R.id.petsListFragment) return
        controller.navigate(PetsListDirections.toEditPet(petId))
    }
}
