/*
 * Republishes one deals request as LiveData: a loading flag, the categories, the featured deals,
 * one-shot error messages, and the deals filtered by the chosen category. Reading filteredDeals
 * while no deals are loaded starts the request. A MediatorLiveData recomputes the filtered list
 * whenever the deal list or the selected category changes. A successful response fills the deals,
 * categories and featured deals together.
 */
package com.garberen.android.ui.home.deals

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garberen.android.api.deals.ApiService
import com.garberen.android.api.deals.DealsResponse
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.SingleLiveEvent
import com.garberen.android.util.errorMessage

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Loads deals and categories once and exposes the deals filtered by the selected category.
 */
class DealsViewModel : ViewModel() {

    private val repository = ApiService.create()
    private val dealsSource = MutableLiveData<List<Deal>>()
    private val categorySource = MutableLiveData<List<Category>>()
    private val selectedCategorySource = MutableLiveData<Category>()
    private val featuredDealsSource = MutableLiveData<List<Deal>>()
    private val filteredDealsMediator = MediatorLiveData<List<Deal>>()
    private val loadingSource = MutableLiveData<Boolean>()

    val isLoading: LiveData<Boolean>
        get() = loadingSource

    val categories: LiveData<List<Category>>
        get() = categorySource

    val filteredDeals: LiveData<List<Deal>>
        get() {
            // Each read while dealsSource is still null starts a fetch. Two reads before the
            // response arrives therefore enqueue two requests.
            if (dealsSource.value == null) {
                fetchDeals()
            }
            return filteredDealsMediator
        }

    val featuredDeals: LiveData<List<Deal>>
        get() = featuredDealsSource

    val errorMessage = SingleLiveEvent<String>()

    /**
     * The selection starts as all categories, so the first filtered emission passes the deals
     * through unchanged. Both sources feed the one mediator.
     */
    init {
        selectedCategorySource.value = Category.all()
        loadingSource.value = false
        filteredDealsMediator.addSource(dealsSource) { deals ->
            filteredDealsMediator.value = filterDealsByCategory(deals, selectedCategorySource.value)
        }
        filteredDealsMediator.addSource(selectedCategorySource) { category ->
            filteredDealsMediator.value = filterDealsByCategory(dealsSource.value, category)
        }
    }

    fun selectCategory(category: Category) {
        selectedCategorySource.value = category
    }

    /**
     * Null deals give an empty list, and a null or "all" category returns the list as is.
     * Otherwise a deal's category string must equal the category's name, so a category named
     * "Dining" keeps only the deals whose category is "Dining".
     */
    private fun filterDealsByCategory(deals: List<Deal>?, selectedCategory: Category?): List<Deal>? =
        when {
            deals == null -> emptyList()
            selectedCategory == null || selectedCategory == Category.all() -> deals
            else -> deals.filter { it.category == selectedCategory.name }
        }

    private fun fetchDeals() {
        loadingSource.postValue(true)
        repository.getDeals().enqueue(object : Callback<DealsResponse> {
            override fun onResponse(call: Call<DealsResponse>?, response: Response<DealsResponse>) {
                loadingSource.postValue(false)
                if (response.isSuccessful) {
                    val dealsResponse = response.body()
                    if (dealsResponse != null) {
                        // setValue here requires the callback to run on the main thread, while the
                        // loading flag and the errors use postValue.
                        dealsSource.value = dealsResponse.deals
                        categorySource.value = dealsResponse.categories
                        // Unlike filteredDeals, this holds only deals flagged featured and ignores
                        // the selected category.
                        featuredDealsSource.value = dealsResponse.deals.filter { it.isFeatured }
                    } else {
                        // An empty body posts a null message, as onFailure does, so observers get
                        // an event without text.
                        errorMessage.postValue(null)
                    }
                } else {
                    errorMessage.postValue(response.errorMessage())
                }
            }

            override fun onFailure(call: Call<DealsResponse>?, t: Throwable) {
                loadingSource.postValue(false)
                errorMessage.postValue(null)
            }
        })
    }
}
