/*
 * Plain latitude and longitude pair that converts to a Google Maps LatLng.
 */
package com.rennonor.SchoolDiary.services.models

import com.google.android.gms.maps.model.LatLng

data class CoordinateResponse(
        val latitude: Double,
        val longitude: Double
) {
    /**
     * Builds a new LatLng on every read; nothing is cached.
     */
    val latLng: LatLng
        get() = LatLng(latitude, longitude)
}
