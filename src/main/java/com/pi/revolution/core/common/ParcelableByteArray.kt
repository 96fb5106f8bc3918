/*
 * Wraps a byte array so it can travel through a Parcel, such as inside a Bundle.
 */
package com.pi.revolution.core.common

import android.os.Parcel
import android.os.Parcelable

class ParcelableByteArray(val byteArray: ByteArray) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(byteArray)
    }

    class Creator : Parcelable.Creator<ParcelableByteArray> {
        override fun createFromParcel(parcel: Parcel): ParcelableByteArray {
            // The !! throws if the parcel holds a null array rather than bytes.
            return ParcelableByteArray(parcel.createByteArray()!!)
        }

        override fun newArray(size: Int): Array<ParcelableByteArray?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        /**
         * Android looks up this static CREATOR field by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableByteArray> = ParcelableByteArray.Creator()
    }
}
