/*
 * Wraps a directions reply; routes is nullable, so a reply without routes still parses.
 */
package com.rennonor.SchoolDiary.services.models

data class GoogleDirectionsResponse(
    val routes: List<GoogleRouteResponse>? = null
)
