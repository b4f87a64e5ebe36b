/*
 * Sends batches of observation entries with the acting user in user-id: one call changes their
 * status and one marks them completed.
 */
package com.rennonor.SchoolDiary.services

import com.google.gson.JsonElement
import com.rennonor.SchoolDiary.services.models.ObservationEntryIsCompletedRequest
import com.rennonor.SchoolDiary.services.models.ObservationEntryStatusRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * Both calls take a batch of entries; the answer is only logged, so it is kept as plain JSON.
 */
interface ObservationService {

    /**
     * Despite the name, the request is a PUT of status entries to observations/status, not an HTTP
     * DELETE.
     */
    @PUT("observations/status")
    fun deleteObservation(@Header("user-id") forUserId: Long, @Body entries: Array<ObservationEntryStatusRequest>): Call<JsonElement>

    @POST("observations/completed")
    fun postObservationIsCompleted(@Header("user-id") forUserId: Long, @Body entries: Array<ObservationEntryIsCompletedRequest>): Call<JsonElement>
}
