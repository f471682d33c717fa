/*
 * Carries the data for a purchase-options screen through a Parcel: the option list, screen name,
 * purchase type, three text lines, payment method and completion action. writeToParcel and CREATOR
 * must handle the fields in the same order, because a Parcel stores values by position and has no
 * field names.
 */
package com.garberen.android.ui.sharedcomponents

import android.os.Parcel
import android.os.Parcelable
import com.garberen.android.model.PurchaseOption

data class PurchaseOptionsArguments(
    val purchaseOptions: List<PurchaseOption>,
    val screenName: String,
    val purchaseType: Int,
    val line1: String,
    val line2: String,
    val line3: String?,
    val paymentMethod: String?,
    val completeAction: Int
) : Parcelable {
    /**
     * Returning 0 declares that no file descriptors are contained.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count prefix tells the reader how many nested options follow. For example, two
        // options are written as the int 2 followed by two PurchaseOption records.
        parcel.writeInt(purchaseOptions.size)
        for (purchaseOption in purchaseOptions) {
            purchaseOption.writeToParcel(parcel, 0)
        }
        parcel.writeString(screenName)
        parcel.writeInt(purchaseType)
        parcel.writeString(line1)
        parcel.writeString(line2)
        // line3 and paymentMethod may be null, and they are read back without a non-null
        // assertion.
        parcel.writeString(line3)
        parcel.writeString(paymentMethod)
        parcel.writeInt(completeAction)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseOptionsArguments> = object : Parcelable.Creator<PurchaseOptionsArguments> {
            override fun createFromParcel(parcel: Parcel) = PurchaseOptionsArguments(
                mutableListOf<PurchaseOption>()
                    .apply {
                        // This reads the count written first, then rebuilds each option with
                        // PurchaseOption's own CREATOR, in the order they were written.
                        val listSize = parcel.readInt()
                        repeat(listSize) {
                            PurchaseOption.CREATOR.createFromParcel(parcel).let {
                                add(it)
                            }
                        }
                    },
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<PurchaseOptionsArguments?> {
                return arrayOfNulls(size)
            }
        }
    }
}
