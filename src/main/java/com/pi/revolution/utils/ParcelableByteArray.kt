/*
 * Wraps a ByteArray in a data class so it can be passed as a Parcelable.
 */
package com.pi.revolution.utils

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ParcelableByteArray(
    val byteArray: ByteArray
): Parcelable
