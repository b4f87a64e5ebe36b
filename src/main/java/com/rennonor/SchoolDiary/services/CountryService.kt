/*
 * Fetches the configuration for the country code placed in the path, sending no user-id header.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.services.models.CountryConfigResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface CountryService {

    @GET("country/{code}/config")
    fun getCountryConfig(@Path("code") code: String): Call<CountryConfigResponse>
}
