/*
 * Sends observation updates to the server as fire-and-forget requests. Each method builds an
 * ObservationService client from the injected Retrofit instance, launches a coroutine on
 * GlobalScope with the main dispatcher, and returns before the request finishes. The body is
 * always a one-element array for the given entry. Only a successful Result is logged; any other
 * result is dropped, with no callback or error reaching the caller.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.EYFSEntry
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.ObservationService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.models.ObservationEntryIsCompletedRequest
import com.rennonor.SchoolDiary.services.models.ObservationEntryStatusRequest
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit

class ObservationsTaskKt(val retrofit: Retrofit) : IObservationsTaskKt {
    override fun deleteObservation(forUserId: Long, entryId: Long, onComplete: String?) {
        val client = retrofit.create(ObservationService::class.java);
        // GlobalScope ties this request to no caller's lifecycle, so leaving a screen does not
        // cancel it.
        GlobalScope.launch(Dispatchers.Main) {
            // Deletion is sent as a status change: the entry goes out with status Deleted rather
            // than being removed by id alone.
            val result = client.deleteObservation(
                forUserId, arrayOf(
                    ObservationEntryStatusRequest(
                        entryId = entryId,
                        status = EYFSEntry.Status.Deleted
                    )
                )
            ).awaitResult()
            if (result is Result.Ok) {
                Logger.logger("Observation deleted = ${result.value.toJson()}")
            }
        }
    }

    override fun postCompletedObservations(forUserId: Long, entryId: Long, onComplete: String?) {
        val client = retrofit.create(ObservationService::class.java);
        GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.DEFAULT) {
            // The request carries only the entry id, wrapped in a one-element array like the
            // delete call.
            val result = client.postObservationIsCompleted(
                forUserId, arrayOf(
                    ObservationEntryIsCompletedRequest(
                        id = entryId
                    )
                )
            ).awaitResult()
            // A failed completion request leaves no trace, not even a log line.
            if (result is Result.Ok) {
                Logger.logger("ObservationsOnCompleted = ${result.value.toJson()}")
            }
        }
    }

}
