/*
 * Measures the distance in meters between two map coordinates by copying each into an Android
 * Location and calling Location.distanceTo.
 */
package com.rennonor.SchoolDiary.extensions

import android.location.Location

import com.google.android.gms.maps.model.LatLng

fun LatLng.distanceTo(to: LatLng): Float {
    // The provider name is unused; only latitude and longitude take part in the calculation.
    val fromLocation = Location("")
    fromLocation.latitude = this.latitude
    fromLocation.longitude = this.longitude

    val toLocation = Location("")
    toLocation.latitude = to.latitude
    toLocation.longitude = to.longitude

    return fromLocation.distanceTo(toLocation)
}
