/*
 * Both fields are nullable vars with defaults, so an empty instance is valid.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class UserIncidentResponse(
        var userId: Long? = null,
        var userName: String? = null
) : Serializable
