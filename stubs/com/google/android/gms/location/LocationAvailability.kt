// Stand-in for the services library's location availability, which no registry here serves.
package com.google.android.gms.location

/** Location availability; a [status] below 1000 is available. */
class LocationAvailability(var status: Int)
