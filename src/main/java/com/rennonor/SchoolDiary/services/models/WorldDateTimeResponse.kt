/*
 * Carries a local date-time and a UTC date-time as unparsed strings.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class WorldDateTimeResponse(
    val datetime: String,
    val utc_datetime: String
) : Serializable
