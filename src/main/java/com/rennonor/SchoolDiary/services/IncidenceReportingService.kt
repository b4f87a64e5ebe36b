/*
 * Declares the incident endpoints: posting or deleting a report, listing incident types and
 * listing reports. The three list calls hit the same incidents path and differ only in the query:
 * none for the plain list, olderThan for earlier reports and newerThan for later ones.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.services.models.IncidentTypeResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IncidenceReportingService {

    /**
     * A report with an id updates that incident; one without creates a new incident.
     */
    @POST("incidents")
    fun postIncident(@Header("user-id") forUserId: Long, @Body incidentReport: IncidentReportResponse): Call<Void>

    @GET("incidents/types")
    fun getIncidentTypes(@Header("user-id") forUserId: Long): Call<ArrayList<IncidentTypeResponse>>

    @GET("incidents")
    fun getIncidents(@Header("user-id") forUserId: Long): Call<ArrayList<IncidentReportResponse>>

    /**
     * The cursor is a String sent exactly as given, with no formatting here, so it must already be
     * in the form the server expects.
     */
    @GET("incidents")
    fun getIncidentsOlderThan(@Header("user-id") forUserId: Long, @Query("olderThan") olderThan: String): Call<ArrayList<IncidentReportResponse>>

    @GET("incidents")
    fun getIncidentsNewerThan(@Header("user-id") forUserId: Long, @Query("newerThan") newerThan: String): Call<ArrayList<IncidentReportResponse>>

    @DELETE("incidents/{incidentId}")
    fun deleteIncident(@Header("user-id") forUserId: Long, @Path("incidentId") incidentId: Long): Call<Void>
}
