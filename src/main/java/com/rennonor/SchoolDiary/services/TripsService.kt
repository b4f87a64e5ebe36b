/*
 * Declares two Retrofit trip calls: one subscribes to a trip connection, and the other posts
 * coordinates to get a route back.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.Coordinate
import com.rennonor.SchoolDiary.pojo.Subscription
import com.rennonor.SchoolDiary.services.models.GoogleDirectionsResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface TripsService {

    /**
     * connectionId is a String placed in the path, so Retrofit URL-encodes it; only this call
     * sends the user-id header.
     */
    @POST("trip/subscribe/{connectionId}")
    fun postSubscribe(@Header("user-id") forUserId: Long, @Path("connectionId") connectionId: String): Call<Subscription>

    /**
     * Answers the route through the coordinates in the Google Directions form.
     */
    @POST("trip/directions")
    fun getRouteCords(@Body coordinates: @JvmSuppressWildcards List<Coordinate>): Call<GoogleDirectionsResponse>
}
