/*
 * Writes a nullable Parcelable as a presence int followed by the object's own fields, so a reader
 * must check that int first.
 */
package service

import android.os.Parcel
import android.os.Parcelable

/** Parcel writing helpers. */
object Parcels {
    /** Writes 1 and then [value], or 0 for null. */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Flags of 0 mean the value is not written as a return value.
            value.writeToParcel(parcel, 0)
        }
    }
}
