/*
 * Wraps a Retrofit incident-reporting service and a local participant query behind
 * IIncidentReportingTask. Posting and deleting turn a NullableResult into a Boolean, logging each
 * failure and recording it to Crashlytics. The fetch methods hand the Result from awaitResult
 * straight back for the caller to unpack. The service proxy is built once when the object is
 * constructed and is reused by every network call.
 */
package com.rennonor.SchoolDiary.tasks

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.datalayer.IncidentReportQueries
import com.rennonor.SchoolDiary.services.IncidenceReportingService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.services.models.IncidentTypeResponse
import com.rennonor.SchoolDiary.util.Logger
import retrofit2.Retrofit

class IncidentReportingTask constructor(
        private val incidentQueries: IncidentReportQueries,
        val retrofit: Retrofit) : IIncidentReportingTask {

    /**
     * Created once from the injected Retrofit instance so that each request shares the same proxy.
     */
    private val incidenceService: IncidenceReportingService = retrofit.create(IncidenceReportingService::class.java)


    /**
     * Returns true for any Ok result, including one whose value is null. Error (an HTTP failure)
     * and Exception (a thrown failure) both give false after being logged and reported, so callers
     * cannot tell the two apart.
     */
    override suspend fun postIncidence(forUserId: Long, incidentReport: IncidentReportResponse) =
            when (val result = incidenceService.postIncident(forUserId, incidentReport).awaitResultNullable()) {
                is NullableResult.Ok -> {
                    // The label reads Timestamp, but the interpolated value is the whole result's
                    // string form.
                    Logger.logger("Timestamp = $result")
                    true
                }
                is NullableResult.Error -> {
                    Log.e("Rennonor : ", "Error occurred", result.exception)
                    FirebaseCrashlytics.getInstance().recordException(result.exception)
                    false
                }
                is NullableResult.Exception -> {
                    FirebaseCrashlytics.getInstance().recordException(result.exception)
                    Log.e("Rennonor : ", "Exception occurred", result.exception)
                    false
                }
            }

    override suspend fun getIncidentTypes(forUserId: Long) =
            incidenceService.getIncidentTypes(forUserId).awaitResult<ArrayList<IncidentTypeResponse>>()

    /**
     * Reads from the local database rather than the network, and it is not suspend, so it runs on
     * the caller's thread.
     */
    override fun loadContactsFromDb(forUserId:Long)
            = incidentQueries.getAllParticipants(forUserId)

    override suspend fun getIncidents(forUserId: Long)=
            incidenceService.getIncidents(forUserId).awaitResult<ArrayList<IncidentReportResponse>>()

    /**
     * The parameter is declared nullable but forced with !!, so passing null throws a
     * NullPointerException before any request is made.
     */
    override suspend fun getIncidentsOlderThan(forUserId: Long, olderThan: String?): Result<ArrayList<IncidentReportResponse>> =
            incidenceService.getIncidentsOlderThan(forUserId, olderThan!!).awaitResult()

    /**
     * Needs the same non-null precondition as getIncidentsOlderThan.
     */
    override suspend fun getIncidentsNewerThan(forUserId: Long, newerThan: String?): Result<ArrayList<IncidentReportResponse>> =
            incidenceService.getIncidentsNewerThan(forUserId,newerThan!!).awaitResult()

    /**
     * Maps the delete result to a Boolean exactly as postIncidence does, so a failure only shows
     * up as false and in the logs.
     */
    override suspend fun deleteIncident(forUserId: Long, incidentId: Long) =
            when (val result = incidenceService.deleteIncident(forUserId, incidentId).awaitResultNullable()) {
                is NullableResult.Ok -> {
                    Logger.logger("Timestamp = $result")
                    true
                }
                is NullableResult.Error -> {
                    Log.e("Rennonor : ", "Error occurred", result.exception)
                    FirebaseCrashlytics.getInstance().recordException(result.exception)
                    false
                }
                is NullableResult.Exception -> {
                    FirebaseCrashlytics.getInstance().recordException(result.exception)
                    Log.e("Rennonor : ", "Exception occurred", result.exception)
                    false
                }
            }
}
