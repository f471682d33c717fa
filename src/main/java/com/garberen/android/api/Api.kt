package com.garberen.android.api

import com.garberen.android.Application
import com.garberen.android.util.GsonProvider
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The shared HTTP set-up: the backend's API root, the app's Gson and the request headers. */
object Api {

    /** The header that carries the signed-in user's token. */
    const val TOKEN_HEADER = "X-Mobile-Doorman-Token"

    val url: String
        get() = Application.getInstance().baseUrl + "api/"

    /** Adds the base headers to every request, keeping any header a call sets itself. */
    val client: OkHttpClient by lazy {
        // Header values are read per request, so a token saved or cleared after the client is
        // built is still picked up.
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            RequestHeaders.baseHeaders.forEach { (name, value) ->
                if (chain.request().header(name) == null) request.header(name, value)
            }
            chain.proceed(request.build())
        }.build()
    }

    /**
     * Builds a new Retrofit on each call; all of them share the one client and its header
     * interceptor.
     */
    @JvmStatic
    fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson))
        .build()
}
