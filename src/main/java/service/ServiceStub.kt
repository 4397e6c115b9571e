/*
 * Wraps a remote IBinder for outgoing calls. obtainData starts a parcel that carries the interface
 * token, the caller writes its arguments, and transact sends the parcel and then recycles it along
 * with the reply. ServiceClient offers the stub as its service object.
 */
package service

import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.common.internal.BaseGmsClient

/** Sends calls to the service [remote] under interface [descriptor]. */
class ServiceStub(private val remote: IBinder, private val descriptor: String) {
    /** A parcel with the interface token written. */
    fun obtainData(): Parcel {
        val data = Parcel.obtain()
        // The receiving side's enforceInterface checks this token, so it must come before any
        // argument.
        data.writeInterfaceToken(descriptor)
        return data
    }

    /** Sends [data] with [code], reads the reply's exception and recycles both parcels. */
    fun transact(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException()
        } finally {
            // data is recycled here as well, so callers must not use it after transact.
            data.recycle()
            reply.recycle()
        }
    }
}

/** A client of the service behind [stub]. */
class ServiceClient(private val stub: ServiceStub) : BaseGmsClient() {
    override fun getService(): Any = stub
}
