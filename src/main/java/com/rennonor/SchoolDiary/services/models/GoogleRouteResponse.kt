/*
 * Holds one route's overview polyline, read from the snake_case JSON key through SerializedName.
 */
package com.rennonor.SchoolDiary.services.models

import com.google.gson.annotations.SerializedName

data class GoogleRouteResponse(
    @SerializedName("overview_polyline")
    val overviewPolyline: OverviewPolylineResponse? = null
)
