package com.garberen.android.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A local offer in the market, as `deals` lists it. */
@Parcelize
data class Deal(
    val id: String = "",
    val title: String = "",
    val coverImageUrl: String? = null,
    val details: String = "",
    val redemptionType: String = "",
    val redemptionUrl: String? = null,
    val imageUrl: String? = null,
    val category: String = "",
    val companyName: String = "",
    val subtitle: String = "",
    val isFeatured: Boolean = false
) : Parcelable
