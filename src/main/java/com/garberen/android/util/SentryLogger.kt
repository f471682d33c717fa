package com.garberen.android.util

import io.sentry.Sentry
import io.sentry.event.Event
import io.sentry.event.EventBuilder

/** Reports messages to Sentry, which sends nothing while no DSN is configured. */
object SentryLogger {

    @JvmStatic
    @JvmOverloads
    fun log(message: String, level: String = "info", extras: Map<String, String?> = emptyMap()) {
        val event = EventBuilder()
            .withMessage(message)
            .withLevel(Event.Level.values().firstOrNull { it.name.equals(level, true) } ?: Event.Level.INFO)
        extras.forEach { (key, value) -> event.withExtra(key, value) }
        Sentry.capture(event)
    }
}
