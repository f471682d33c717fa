package com.garberen.android.api

import com.garberen.android.util.GsonProvider
import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody
import retrofit2.Converter

/** A body that only tells whether the call worked. */
data class GenericResponse(@SerializedName("success") val success: Boolean = false)

/** A body that only tells whether the call worked. */
data class SuccessResponse(@SerializedName("success") val success: Boolean = false)

/** A body with the backend's message, as error bodies carry it. */
data class MessageResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("message") val message: String? = null
) {
    /**
     * Error bodies go through the app's Gson; an empty body makes fromJson return null rather than
     * a MessageResponse.
     */
    companion object {
        /** Reads an error body as a MessageResponse. */
        val converter: Converter<ResponseBody, MessageResponse>
            get() = Converter { GsonProvider.gson.fromJson(it.charStream(), MessageResponse::class.java) }
    }
}
