/*
 * A survey a message thread is about, with its expiry text.
 */
package com.garberen.android.model.messagable

data class SurveyMessagable(
    val id: String = "",
    val name: String? = null,
    val expiresOn: String? = null,
    override val type: String = "Survey"
) : Messagable
