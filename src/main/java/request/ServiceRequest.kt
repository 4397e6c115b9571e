/*
 * Parcels a request as its name string alone; flags are not used, and describeContents reports no
 * special contents.
 */
package request

import android.os.Parcel
import android.os.Parcelable

/** A request to a service, carrying its [name]. */
class ServiceRequest(val name: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    override fun describeContents() = 0
}
