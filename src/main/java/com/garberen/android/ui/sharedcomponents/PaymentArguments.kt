/*
 * Carries the details of one payment as a Parcelable, so they can be passed through Intent extras
 * or a Bundle.
 */
package com.garberen.android.ui.sharedcomponents

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * line3 and paymentMethod may be null, and completeAction is a plain Int code.
 */
@Parcelize
data class PaymentArguments(val purchaseOptionName: String,
                            val line1: String,
                            val line2: String,
                            val line3: String?,
                            val price: String,
                            val paymentMethod: String?,
                            val completeAction: Int) : Parcelable
