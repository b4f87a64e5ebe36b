package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

/**
 * stopLocation is null when the server has no position for the stop.
 */
data class RouteStop(val id: Long, val name: String, val stopLocation: Coordinate?) : Serializable
