package com.garberen.android.api

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * A JSON request to the backend whose answer reaches the listener on the main thread: a 2xx JSON
 * body through onSuccess, anything else through onFailure with the status and the body's message.
 */
abstract class ApiRequest(private val listener: ResponseListener) {

    interface ResponseListener {
        fun onSuccess(jsonResult: JSONObject)

        /**
         * statusCode is null when no response came back; json is null when the body was empty or
         * not a JSON object.
         */
        fun onFailure(statusCode: Int?, errorMessage: String?, failedRequest: ApiRequest, json: JSONObject?)
    }

    /** The HTTP method, "GET" by default. */
    protected open val method = "GET"

    /** The path under the API root, such as "community_posts". */
    protected abstract val path: String

    /** The JSON body, for methods that send one. */
    protected open fun body(): JSONObject? = null

    private var call: Call? = null

    /** Builds the HTTP call; send() does it when it wasn't done or the call already ran. */
    fun prepare() {
        // OkHttp rejects a GET with a body and a POST or PUT without one, so bodiless non-GET
        // calls send zero bytes with no content type.
        val body = body()?.let { RequestBody.create(MediaType.parse("application/json"), it.toString()) }
            ?: if (method == "GET") null else RequestBody.create(null, ByteArray(0))
        call = Api.client.newCall(Request.Builder().url(Api.url + path).method(method, body).build())
    }

    fun send() {
        // An OkHttp Call runs only once, so a new one is built for the first send and for any
        // resend after it ran.
        if (call?.isExecuted != false) prepare()
        val main = Handler(Looper.getMainLooper())
        // OkHttp calls back on its own thread; both outcomes are posted to the main looper before
        // reaching the listener.
        call!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { listener.onFailure(null, e.message, this@ApiRequest, null) }
            }

            override fun onResponse(call: Call, response: Response) {
                val json = try {
                    // A blank body, text that isn't JSON, and a JSON array all end up as null.
                    response.body()?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                } catch (e: JSONException) {
                    null
                }
                main.post {
                    // A 2xx without usable JSON goes to onFailure with its status, e.g. a 204 with
                    // an empty body.
                    if (response.isSuccessful && json != null) {
                        listener.onSuccess(json)
                    } else {
                        // The message is null when the body has no "message".
                        listener.onFailure(response.code(), json?.optString("message", null), this@ApiRequest, json)
                    }
                }
            }
        })
    }
}
