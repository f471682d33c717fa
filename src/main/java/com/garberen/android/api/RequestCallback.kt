package com.garberen.android.api

import android.view.View
import androidx.annotation.StringRes
import com.garberen.android.util.showSnackbar
import org.json.JSONObject

/** A listener that shows a failure in a Snackbar on the view: the given text, else the backend's message. */
abstract class RequestCallback @JvmOverloads constructor(
    private val view: View,
    @StringRes private val errorRes: Int? = null
) : ApiRequest.ResponseListener {

    override fun onFailure(statusCode: Int?, errorMessage: String?, failedRequest: ApiRequest, json: JSONObject?) {
        // A given errorRes always wins over the backend's text; with neither, the snackbar is
        // passed null.
        showSnackbar(view, errorRes?.let { view.context.getString(it) } ?: errorMessage)
    }
}
