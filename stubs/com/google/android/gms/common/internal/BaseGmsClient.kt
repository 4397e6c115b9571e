// Stand-in for the services library's client base, which no registry here serves.
package com.google.android.gms.common.internal

/** A client of a remote service. */
abstract class BaseGmsClient {
    /** The service interface. */
    abstract fun getService(): Any
}
