/*
 * Looks up several children in one POST; the ids travel in the body rather than the path, and the
 * acting user goes in the user-id header.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.Child

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ChildrenService {

    /**
     * Answers the children with the given ids, with their routes and stops.
     */
    @POST("school/children")
    fun getChildrenFromIds(@Header("user-id") forUserId: Long, @Body childIds: LongArray): Call<ArrayList<Child>>
}
