/*
 * Pairs an incident type's id with its descriptive text, both nullable.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class IncidentType(
    var incidentTypeId: Long? = null,
    var typeOfIncident: String? = null
) : Serializable
