/*
 * Declares a two-argument remote call and a callback for a single result.
 */
package remote

/** A call on a remote service, given the client and where its result goes. */
interface RemoteCall {
    fun accept(t1: Any?, t2: Any?)
}

/** Takes a result. */
interface ResultHandler {
    fun onResult(result: Any?)
}
