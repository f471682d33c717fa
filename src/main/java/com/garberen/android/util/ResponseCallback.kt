/*
 * Adapts two lambdas to Retrofit's Callback. Every response, including HTTP error codes, goes to
 * successHandler, and only thrown failures reach failureHandler.
 */
package com.garberen.android.util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResponseCallback<T>(
    private val successHandler: (Response<T>) -> Unit,
    private val failureHandler: (Throwable) -> Unit
) : Callback<T> {
    override fun onResponse(call: Call<T>?, response: Response<T>) {
        successHandler(response)
    }

    override fun onFailure(call: Call<T>?, t: Throwable) {
        failureHandler(t)
    }
}
