/*
 * Receives a service's answer as a binder transaction and completes the CompletionSource. Status 0
 * takes the next string as the result.
 */
package service

import android.os.Binder
import android.os.Parcel
import tasks.CompletionSource

/** The binder a service answers through: a status (0 is success), then the result. */
class ResultBinder(val kind: Int, private val source: CompletionSource?) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val status = data.readInt()
        if (status == 0) {
            source?.setResult(data.readString())
        } else {
            // The string is not read on failure; a status of 8, for example, gives the message
            // "Service call failed with status 8". With a null source, nothing happens.
            source?.setException(Exception("Service call failed with status $status"))
        }
        // Reports the call as handled for every code, and leaves the reply unwritten.
        return true
    }
}
