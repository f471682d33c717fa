/*
 * A document a message thread is about, by name and URL.
 */
package com.garberen.android.model.messagable

data class DocumentMessagable(
    val name: String? = null,
    val url: String? = null,
    override val type: String = "Document"
) : Messagable
