// Stand-in for the services library's client base, which no registry here serves.
package com.google.android.gms.common.internal

/** A client of a remote service. */
abstract class a_2 {
    /** The service interface. */
    abstract fun i(): Any
}
