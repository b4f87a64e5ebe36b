/*
 * Declares the incident-report calls: fetches by a newerThan or olderThan marker, a type lookup,
 * posting and deleting, and a contacts load that does not suspend.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.services.models.IncidentTypeResponse

import java.util.ArrayList

interface IIncidentReportingTask {
    suspend fun getIncidents(forUserId: Long): Result<ArrayList<IncidentReportResponse>>
    suspend fun getIncidentTypes(forUserId: Long): Result<ArrayList<IncidentTypeResponse>>
    suspend fun getIncidentsNewerThan(forUserId: Long, newerThan: String?): Result<ArrayList<IncidentReportResponse>>
    suspend fun getIncidentsOlderThan(forUserId: Long, olderThan: String?): Result<ArrayList<IncidentReportResponse>>
    /**
     * Deleting and posting report only success or failure, as a Boolean rather than a Result.
     */
    suspend fun deleteIncident(forUserId: Long, incidentId: Long): Boolean
    fun loadContactsFromDb(forUserId: Long): ArrayList<Any>
    suspend fun postIncidence(forUserId: Long, incidentReport: IncidentReportResponse):Boolean
}
