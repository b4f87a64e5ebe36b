/*
 * Wraps one non-null points string; nothing here parses or decodes it.
 */
package com.rennonor.SchoolDiary.services.models

data class OverviewPolylineResponse(
    val points : String
)
