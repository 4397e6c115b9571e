// Stand-in for the services library's location availability, which no registry here serves.
package com.google.android.gms.location

/** Location availability; status [o] below 1000 is available. */
class LocationAvailability(var o: Int)
