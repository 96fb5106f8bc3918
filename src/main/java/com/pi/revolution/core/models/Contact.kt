package com.pi.revolution.core.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a contact
 *
 * @param id id of the contact
 * @param name name of the contact
 * @param photo photo of the contact
 */
data class Contact(val id: Int, val name: String, val photo: String?, val phones: List<String>) : Parcelable {
    /**
     * Write order must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(photo)
        parcel.writeStringList(phones)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Contact> {
        /**
         * name and phones are asserted non-null, so a parcel missing them throws; photo may be
         * null.
         */
        override fun createFromParcel(parcel: Parcel): Contact {
            return Contact(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<Contact?> {
            return arrayOfNulls(size)
        }
    }
}
