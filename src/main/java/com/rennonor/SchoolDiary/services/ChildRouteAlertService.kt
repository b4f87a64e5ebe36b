/*
 * Posts a child's route details as an alert, and the Void answer leaves only the status code.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.models.ChildRouteDetails

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ChildRouteAlertService {

    @POST("child/route/alert")
    fun postAlertRequest(@Body childRouteDetails: ChildRouteDetails): Call<Void>
}
