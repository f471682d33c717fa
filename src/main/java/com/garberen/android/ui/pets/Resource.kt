/*
 * Pairs a value with a load status and an optional message; loading and success always leave the
 * message null, and only error sets it.
 */
package com.garberen.android.ui.pets

data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    enum class Status {
        SUCCESS, ERROR, LOADING
    }

    companion object {
        fun <T> loading(data: T?): Resource<T> =
            Resource(Status.LOADING, data, null)

        fun <T> success(data: T?): Resource<T> =
            Resource(Status.SUCCESS, data, null)

        fun <T> error(message: String?, data: T? = null): Resource<T> =
            Resource(Status.ERROR, data, message)
    }
}
