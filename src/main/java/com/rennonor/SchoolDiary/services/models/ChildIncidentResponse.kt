/*
 * Serializable pair of child id and name, both nullable and null by default.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class ChildIncidentResponse(
        var childId: Long? = null,
        var childName: String? = null
) : Serializable
