/*
 * Carries one incident report: raiser, string-held dates, status, type, linked students and users,
 * and separate attachment lists for the incident and its resolution.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable
import java.util.ArrayList

/**
 * Only raisedByUserId, dateOfIncident and incidentStatus lack defaults, so every construction must
 * supply them; the rest default to null.
 */
data class IncidentReportResponse(

    var id: Long? = null,

    var raisedByUserId: Long,

    var raisedBy: String? = null,

    var resolution: String? = null,

    var createdDate: String? = null,

    var resolutionDate: String? = null,

    var dateOfIncident: String,

    var isDeleted: Boolean? = null,

    var incidentStatus: String,

    var detailsOfIncident: String? = null,

    var incidentType: IncidentType? = null,

    var incidentTypeId: Long? = null,

    var students: List<ChildIncidentResponse?>? = null,

    var users: List<UserIncidentResponse?>? = null,

    var resolutionAttachments: ArrayList<IncidentAttachment>? = null,

    var incidentAttachments: ArrayList<IncidentAttachment>? = null

) : Serializable
