/*
 * Declares Retrofit calls that fetch virtual classrooms and their subjects, each in two variants.
 * The ForOthers paths resolve against the client's base URL, while the ForSchoolDiary ones point
 * at a fixed absolute host. Apart from that, each pair has the same parameters and response types.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse
import com.rennonor.SchoolDiary.services.models.VirtualClassroomSubjectsResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface VirtualClassroomsService {

    @GET("virtualclassroom")
    fun getAllForOthers(@Header("user-id") forUserId: Long): Call<ArrayList<VirtualClassroomResponse>>

    // Absolute URL: bypasses the configured base URL
    @GET("https://classroom-api.example/virtualclassroom")
    fun getAllForSchoolDiary(@Header("user-id") forUserId: Long): Call<ArrayList<VirtualClassroomResponse>>

    /**
     * subjectId defaults to null and Retrofit drops a null query value, so calling with channelId
     * 12 alone requests virtualclassroom/12/subjects with no subjectId.
     */
    @GET("virtualclassroom/{channelId}/subjects")
    fun getSubjectsForOthers(@Header("user-id") forUserId: Long, @Path("channelId") channelId: Long, @Query("subjectId") subjectId: Long? = null): Call<VirtualClassroomSubjectsResponse>

    /**
     * Matches getSubjectsForOthers but targets the fixed host, so changing the client's base URL
     * does not move this request.
     */
    @GET("https://classroom-api.example/virtualclassroom/{channelId}/subjects")
    fun getSubjectsForSchoolDiary(@Header("user-id") forUserId: Long, @Path("channelId") channelId: Long, @Query("subjectId") subjectId: Long? = null): Call<VirtualClassroomSubjectsResponse>
}
