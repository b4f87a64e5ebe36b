/*
 * A bare GET whose Void answer leaves only the status code.
 */
package com.rennonor.SchoolDiary.services

import retrofit2.Call
import retrofit2.http.GET

interface DummyService {

    @GET("dummy")
    fun get(): Call<Void>
}
