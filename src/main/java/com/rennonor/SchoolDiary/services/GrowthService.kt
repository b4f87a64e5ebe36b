/*
 * Reads the growth history of one child as a list and posts a single entry, whose answer carries
 * no body.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.services.models.GrowthResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface GrowthService {

    /**
     * GrowthResponse serves both as the listed record here and as the entry posted below.
     */
    @GET("growth/child/{childId}")
    fun getGrowthResponse(@Header("user-id") forUserId: Long, @Path("childId") childId: Long): Call<ArrayList<GrowthResponse>>

    /**
     * The entry carries its own childId and createdById; no user-id header is sent.
     */
    @POST("growth")
    fun postGrowthResponse(@Body growthResponse: GrowthResponse): Call<Void>
}
