package com.garberen.android.ui.reservations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garberen.android.api.reservations.ReservationsApi
import com.garberen.android.util.ResponseCallback

/** The building's reservable spaces and rentables, loaded once; null when loading failed. */
class ReservablesViewModel : ViewModel() {
    val reservables: LiveData<Reservables?> = MutableLiveData<Reservables?>().apply {
        ReservationsApi.instance().reservables().enqueue(ResponseCallback({ value = it.body() }, { value = null }))
    }
}
