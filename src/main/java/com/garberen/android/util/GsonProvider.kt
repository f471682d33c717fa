/*
 * Lazily builds one shared Gson that maps fields to snake_case JSON names and uses custom adapters
 * for the response type and for LocalDate. Callers read it through gson, which @JvmStatic also
 * exposes statically to Java.
 */
package com.garberen.android.util

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.threeten.bp.LocalDate

object GsonProvider {
    /**
     * Built on first access, and the same instance is reused afterwards.
     */
    private val instance by lazy {
        GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ResponseTypeAdapter.type, ResponseTypeAdapter())
            .registerTypeAdapter(LocalDate::class.java, LocalDateAdapter.nullSafe())
            .create()
    }

    @JvmStatic
    val gson: Gson
        get() = instance
}

/** Dates as ISO text, like "2019-03-07". */
private object LocalDateAdapter : TypeAdapter<LocalDate>() {
    override fun write(out: JsonWriter, value: LocalDate) {
        out.value(value.toString())
    }

    /**
     * Parse throws on text that is not an ISO date.
     */
    override fun read(reader: JsonReader): LocalDate = LocalDate.parse(reader.nextString())
}
