/*
 * Reads a MessageResponse from JSON with Gson, taking message and success as optional fields; a
 * missing or JSON null field becomes null, and a message sent as an array is joined, so callers
 * always get one string or null.
 */
package com.garberen.android.util

import com.garberen.android.api.MessageResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Reads a MessageResponse whose message comes as one text or as a list of texts. */
class ResponseTypeAdapter : JsonDeserializer<MessageResponse> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MessageResponse {
        val jsonObject = json.asJsonObject
        val message = jsonObject.get("message")?.takeUnless { it.isJsonNull }?.let {
            // An array such as ["Bad PIN","Retry"] becomes two lines joined by a newline.
            if (it.isJsonArray) it.asJsonArray.joinToString("\n") { line -> line.asString } else it.asString
        }
        val success = jsonObject.get("success")?.takeUnless { it.isJsonNull }?.asBoolean
        return MessageResponse(success, message)
    }

    companion object {
        val type: Type = MessageResponse::class.java
    }
}
