/*
 * Holds an incident attachment's optional id, media and path; it implements Java's Serializable.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class IncidentAttachment (
    var id: Long? = null,
    var media: IncidentMedia? = null,
    var mediaPath: String? = null,
) : Serializable
