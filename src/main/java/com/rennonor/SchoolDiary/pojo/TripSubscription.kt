package com.rennonor.SchoolDiary.pojo

/**
 * drawnRoute is the route as an encoded polyline, or null when the trip has none yet.
 */
data class TripSubscription(
    val tripId: Long,
    val routeId: Long,
    val drawnRoute: String?
)
