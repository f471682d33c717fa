/*
 * A deal a message thread is about, with its company, category and image.
 */
package com.garberen.android.model.messagable

data class DealMessagable(
    val company: String? = null,
    val category: String? = null,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    override val type: String = "Deal"
) : Messagable
