/*
 * Holds a route id with a mutable latitude and longitude pair.
 */
package com.rennonor.SchoolDiary.models

data class GoogleMarkerContext(val routeId: Long, var lat: Double,
                               var lng: Double)
