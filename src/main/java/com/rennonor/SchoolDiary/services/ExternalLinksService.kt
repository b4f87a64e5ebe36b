/*
 * Fetches the CCTV links for the acting user named in the user-id header.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.ExternalLinks

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface ExternalLinksService {

    @GET("externallinks/cctv")
    fun getCctvLinks(@Header("user-id") forUserId: Long): Call<ArrayList<ExternalLinks>>
}
