package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.Subscription

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface TripsService {

    /**
     * Retrofit URL-encodes connectionId before placing it in the path.
     */
    @POST("trip/subscribe/{connectionId}")
    fun postSubscribe(@Header("user-id") forUserId: Long, @Path("connectionId") connectionId: String): Call<Subscription>
}
