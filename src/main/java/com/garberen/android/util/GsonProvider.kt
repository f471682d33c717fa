package com.garberen.android.util

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    /**
     * Built once on first use and shared; JSON names like first_name map to the field firstName.
     */
    private val gson by lazy {
        GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ResponseTypeAdapter.type, ResponseTypeAdapter())
            .create()
    }

    /**
     * Exposes the same lazy instance as a static getter for Java callers.
     */
    @JvmStatic
    val gson2: Gson
        get() = gson
}
