/*
 * Holds an incident type's id and name, both nullable and defaulting to null.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class IncidentTypeResponse(
    var id: Long? = null,
    var name: String? = null
) : Serializable
