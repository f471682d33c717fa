package com.garberen.android.model

import java.util.Calendar

/** A visitor the resident announces, as sent and as `users/current` lists it. */
data class VisitorRequest(val name: String = "", val delivery: Boolean = false, val meetInLobby: Boolean = false)

/** Someone the resident lets into the unit until the expiration date, as sent and as listed. */
data class AuthorizedEntrantRequest(
    val name: String = "",
    val company: String = "",
    val entryDates: String = "",
    val expirationDate: Calendar? = null,
    val termsAccepted: Boolean = false
)
