package com.garberen.android.model

/** The details a user is looked up by; the phone alone for the first step. */
data class UserLookup(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String,
    val unit: String? = null,
    val building: String? = null
) {
    /**
     * Leaves name, email, unit and building null, so the phone is the only detail given.
     */
    constructor(phone: String) : this(null, null, null, phone)
}
