/*
 * Fetches one child's immunization records as a list, with the acting user in user-id and the
 * child in the path.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.services.models.ImmunizationResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface ImmunizationService {

    @GET("immunizations/child/{childId}")
    fun getImmunizationResponse(@Header("user-id") forUserId: Long, @Path("childId") childId: Long): Call<ArrayList<ImmunizationResponse>>
}
