/*
 * Holds a location request's expiry time and owner, and checks expiry against
 * SystemClock.elapsedRealtime(). A request stands only while its time is strictly later than now,
 * so a time of 0 has always expired.
 */
package locating

import android.os.SystemClock

/** A location request that stands until [request], in SystemClock.elapsedRealtime() ms, for [owner]. */
class RequestEntry(val request: Long, val owner: Owner) {
    /** Who made the request, and where its errors go. */
    class Owner(val errorCallback: ErrorCallback?)

    /** Takes a request's error code. */
    fun interface ErrorCallback {
        /**
         * Gets the request's error code; an owner may have no callback at all.
         */
        fun onError(code: Int)
    }
}

/** Checks on location requests. */
object RequestChecks {
    /** Whether the request still stands. */
    @JvmStatic
    fun isValid(request: Long): Boolean = request > SystemClock.elapsedRealtime()
}
