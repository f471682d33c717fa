/*
 * Makes a purchase option parcelable by hand: writeToParcel and CREATOR must write and read id,
 * name and price in one order.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** A way to pay for an event or a reservation; price is display text. */
data class PurchaseOption(val id: String = "", val name: String = "", val price: String = "") : Parcelable, Serializable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(price)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PurchaseOption> {
            // Reads the three strings back in the order writeToParcel wrote them, so reordering
            // either side swaps fields without any error.
            override fun createFromParcel(parcel: Parcel) = PurchaseOption(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<PurchaseOption>(size)
        }
    }
}
